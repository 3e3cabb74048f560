/*
 * Keeps the scroll view no taller than half the screen, while shorter content can still wrap to
 * its own height.
 */
package com.dorveria.transduck.feature.preview.view.customview

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.ScrollView
import com.dorveria.transduck.common.view.util.ScreenMetrics

/**
 * @description 限制最大高度的ScrollView
 */
class AutoFitScrollView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : ScrollView(context, attrs, defStyle) {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : this(
            context, attrs, defStyleAttr)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's height spec is ignored: with AT_MOST and half of
        // ScreenMetrics.getScreenHeight(), a 1920-pixel screen caps the view at 960 pixels.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(
                ScreenMetrics.getScreenHeight() / 2, View.MeasureSpec.AT_MOST))
    }
}
