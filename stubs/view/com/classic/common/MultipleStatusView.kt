// Stand-in for com.classic.common:multiple-status-view (not served): its empty state alone.
package com.classic.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class MultipleStatusView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val emptyViewId =
            context.obtainStyledAttributes(attrs, intArrayOf(R.attr.emptyView)).run { getResourceId(0, 0).also { recycle() } }
    private var emptyView: View? = null

    fun showContent() {
        emptyView?.visibility = GONE
    }

    /**
     * Unlike the library's showEmpty, this leaves content children visible.
     */
    fun showEmpty() {
        if (emptyView == null) emptyView = inflate(context, emptyViewId, null).also { addView(it) }
        emptyView?.visibility = VISIBLE
    }
}
