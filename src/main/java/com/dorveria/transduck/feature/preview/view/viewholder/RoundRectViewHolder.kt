/*
 * Holds a single RoundRectView and fills it with a color. Unlike ColorItemViewHolder, it sets no
 * click listener and posts no event.
 */
package com.dorveria.transduck.feature.preview.view.viewholder

import android.view.View
import com.dorveria.transduck.R
import com.dorveria.transduck.common.view.RoundRectView
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder

class RoundRectViewHolder(view: View): BaseViewHolder(view) {
    /**
     * 单独一个的圆角矩形
     */
    private val roundRectView = findView(R.id.round_rect_view_item) as RoundRectView?

    fun bindColor(colorString: String) {
        roundRectView?.setSolidColor(colorString)
    }
}
