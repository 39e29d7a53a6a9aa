// Stand-in for com.classic.common:multiple-status-view (not served): app:emptyView, inflated on the
// first showEmpty() and laid over the content.
package com.classic.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class MultipleStatusView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val emptyViewId = context.obtainStyledAttributes(attrs, R.styleable.MultipleStatusView)
            .run { getResourceId(R.styleable.MultipleStatusView_emptyView, 0).also { recycle() } }
    private var emptyView: View? = null

    fun showContent() {
        emptyView?.visibility = GONE
    }

    fun showEmpty() {
        if (emptyView == null) emptyView = inflate(context, emptyViewId, null).also { addView(it) }
        emptyView?.visibility = VISIBLE
    }
}
