/*
 * Each row shows a video's cover, title and nickname, bound straight from the list the adapter was
 * given rather than from a copy. A tap posts two events on RxBus, a PlayVideoEvent naming the
 * video's id and then a ListSwitchEvent, in that order, so listeners get the play request before
 * the switch back.
 */
package com.dorveria.transduck.feature.homepage.view.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.nostra13.universalimageloader.core.ImageLoader
import com.dorveria.transduck.R
import com.dorveria.transduck.api.model.ShareItem
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.util.ViewInflater
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.feature.homepage.data.event.PlayVideoEvent
import com.dorveria.transduck.feature.homepage.model.event.ListSwitchEvent
import com.dorveria.transduck.feature.preview.edit.BitmapLoader

/**
 * The world list: one row for each video of [selections], the list the feed list fragment keeps.
 * A tap plays that video in the feed and switches back to it.
 */
class WordDanceAdapter(private val selections: ArrayList<ShareItem>?) : RecyclerView.Adapter<WordDanceAdapter.ItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(ViewInflater.inflate(R.layout.item_feed_list, parent))
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // With a null list, or a position the list no longer has, the row is left as it was and
        // nothing is bound.
        val item = selections?.getOrNull(position) ?: return
        holder.bind(item)
    }

    override fun getItemCount(): Int {
        // A null list counts as empty.
        return selections?.size ?: 0
    }

    fun refreshItems() {
        // The adapter reads the shared list directly, so changes its owner makes only show once
        // this redraws every row.
        notifyDataSetChanged()
    }

    class ItemViewHolder(itemView: View) : BaseViewHolder(itemView) {

        private val coverView: ImageView = findView(R.id.iv_cover)
        private val titleView: TextView = findView(R.id.tv_title)
        private val nicknameView: TextView = findView(R.id.tv_nickname)

        fun bind(item: ShareItem) {
            ImageLoader.getInstance().displayImage(item.cover, coverView, BitmapLoader.defaultDisplayOptions())
            titleView.text = item.title
            nicknameView.text = item.nickname
            // The listener is set again on every bind, so a recycled row's tap carries the item it
            // now shows, not the one it showed before.
            itemView.setOnClickListener(object : GKOnClickListener() {
                override fun onViewClick(id: Int, v: View) {
                    RxBus.post(PlayVideoEvent(0, item.id))
                    RxBus.post(ListSwitchEvent())
                }
            })
        }
    }
}
