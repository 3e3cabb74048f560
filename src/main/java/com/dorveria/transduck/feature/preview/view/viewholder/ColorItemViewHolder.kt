package com.dorveria.transduck.feature.preview.view.viewholder

import android.view.View
import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.RoundRectView
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.feature.preview.event.MajorColor

/**
 * isMajor is passed through unchanged in each MajorColor event, so receivers can tell the two
 * kinds of list apart.
 */
class ColorItemViewHolder(view: View, val isMajor: Boolean): BaseViewHolder(view) {
    private val roundRectView = findView(R.id.round_rect_view_item) as RoundRectView?


    fun bindColor(colorString: String) {
        roundRectView?.setSolidColor(colorString)
        roundRectView?.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(position: Int, view: View) {
                RxBus.post(MajorColor(isMajor, colorString))
            }

        })
    }
}
