package com.dorveria.transduck.common.view.customview

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * A ViewPager that ignores swipes while scrolling is forbidden; pages can still be set in code.
 */
class ForbidScrollViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : ViewPager(context, attrs) {

    private var canScroll = true

    /**
     * Pages can still be set in code while this is false.
     */
    fun setCanScroll(canScroll: Boolean) {
        this.canScroll = canScroll
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Without interception, children keep their touches while paging is off.
        return canScroll && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Returning false consumes nothing, so a drag on the pager itself does not change the
        // page.
        return canScroll && super.onTouchEvent(ev)
    }
}
