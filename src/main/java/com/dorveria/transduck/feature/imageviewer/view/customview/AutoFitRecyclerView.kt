/*
 * Limits a RecyclerView's height to a quarter of the screen. Its constructors only hand on to
 * RecyclerView; the height rule lives in onMeasure, so the list grows with its items until it
 * reaches that cap and then scrolls.
 */
package com.dorveria.transduck.feature.imageviewer.view.customview

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import com.dorveria.transduck.common.view.util.ScreenMetrics

/**
 * 描述 :创建新的RecycleView，继承RecycleView，并重写onMeasure方法，让RecycleView自适应高度
 */
class AutoFitRecyclerView : RecyclerView {
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(context, attrs, defStyle)

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr)
    /**
     * The parent's height spec is dropped and replaced with an AT_MOST cap, so wrap-content
     * layouts stop at the cap. For example, a screen height of 1920 px gives a cap of 480 px, and
     * any content taller than that scrolls.
     */
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(ScreenMetrics.getScreenHeight() / 4, View.MeasureSpec.AT_MOST))
    }
}
