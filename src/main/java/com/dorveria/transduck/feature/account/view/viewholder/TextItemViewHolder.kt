/*
 * Binds a plain title-and-content row in the account list. Tapping the row posts a TitledContent
 * on RxBus with the title and content from the latest bind.
 */
package com.dorveria.transduck.feature.account.view.viewholder

import android.view.View
import android.widget.TextView
import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.feature.account.model.TitledContent

class TextItemViewHolder(itemView: View) : BaseViewHolder(itemView) {

    private val titleView: TextView?
    private val contentView: TextView?

    init {
        titleView = findView(R.id.text_view_title)
        contentView = findView(R.id.text_view_content)
    }

    fun bind(title: String, content: String?) {
        titleView?.text = title
        contentView?.text = content

        // Each bind replaces the previous listener, so a recycled row never posts values from an
        // older item.
        itemView.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(position: Int, view: View) {
                RxBus.post(TitledContent(title = title, content = content))
            }
        })
    }
}
