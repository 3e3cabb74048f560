/*
 * Maps font names to text sizes in pixels; each size is 12 dp converted through ScreenMetrics when
 * the object is first used.
 */
package com.dorveria.transduck.feature.preview.image

import com.dorveria.transduck.common.view.util.ScreenMetrics

object FontSizes {

    // font sizes keyed by font name, converted from dp to px
    private val fontSizes = hashMapOf<String, Int>(
        "tehei" to ScreenMetrics.dpToPx(12f),
        "cuhei" to ScreenMetrics.dpToPx(12f),
        "xihei" to ScreenMetrics.dpToPx(12f),
        "cusong" to ScreenMetrics.dpToPx(12f),
        "kuaileti" to ScreenMetrics.dpToPx(12f),
        "huangyou" to ScreenMetrics.dpToPx(12f),
        "wenyi" to ScreenMetrics.dpToPx(12f),
        "xiaowei" to ScreenMetrics.dpToPx(12f)
    )

    /**
     * A null or unlisted font name falls back to the same 12 dp size, so every lookup returns that
     * value.
     */
    fun getFontSize(fontType: String?): Int = fontSizes[fontType] ?: ScreenMetrics.dpToPx(12f)
}
