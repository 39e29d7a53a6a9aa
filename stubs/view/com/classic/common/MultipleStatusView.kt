// Stand-in for com.classic.common:multiple-status-view, which no registry here serves: the content
// and empty states alone. The app:emptyView layout is inflated on the first showEmpty().
package com.classic.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class MultipleStatusView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val emptyViewId = context.obtainStyledAttributes(attrs, R.styleable.MultipleStatusView)
            .run { getResourceId(R.styleable.MultipleStatusView_emptyView, 0).also { recycle() } }
    private var emptyView: View? = null

    fun showContent() = show { it != emptyView }

    fun showEmpty() {
        if (emptyView == null) emptyView = inflate(context, emptyViewId, null).also { addView(it) }
        show { it == emptyView }
    }

    private fun show(shown: (View) -> Boolean) {
        for (i in 0 until childCount) getChildAt(i).visibility = if (shown(getChildAt(i))) VISIBLE else GONE
    }
}
