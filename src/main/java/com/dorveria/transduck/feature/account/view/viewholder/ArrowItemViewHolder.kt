/*
 * Binds one title-and-content row in the account list and shows a trailing arrow for every title
 * except one fixed literal. Tapping the row posts a TitledContent on RxBus with the values from
 * the latest bind.
 */
package com.dorveria.transduck.feature.account.view.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.feature.account.model.TitledContent

class ArrowItemViewHolder(view: View) : BaseViewHolder(view) {

    private var titleView: TextView?
    private var contentView: TextView?
    private var arrowView: ImageView?

    init {
        titleView = findView(R.id.text_view_title)
        contentView = findView(R.id.text_view_content)
        arrowView = findView(R.id.image_view_arrow)
    }

    fun bind(title: String, content: String?) {
        titleView?.text = title
        contentView?.text = content
        // INVISIBLE rather than GONE keeps the arrow's space, so the content text lines up with
        // rows that do show the arrow.
        arrowView?.visibility = if (title == "个人介绍") View.INVISIBLE else View.VISIBLE

        // Each bind replaces the previous listener, so a recycled row posts only the values of the
        // item it currently shows.
        itemView.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(position: Int, view: View) {
                RxBus.post(TitledContent(title = title, content = content))
            }
        })
    }
}
