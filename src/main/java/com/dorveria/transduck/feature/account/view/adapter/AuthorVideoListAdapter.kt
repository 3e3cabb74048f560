/*
 * Shows the videos held in AuthorVideoDataHelper.videos, reading that list directly for both the
 * row count and each bound row, so the helper's list is the adapter's only data and any change to
 * it has to be followed by notifyDataChanged. Each row loads the cover through the universal image
 * loader, sets title and like count, and hands taps over to RxBus as a PlayVideoEvent that carries
 * the author page's hash and no videoId.
 */
package com.dorveria.transduck.feature.account.view.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.nostra13.universalimageloader.core.ImageLoader
import com.dorveria.transduck.R
import com.dorveria.transduck.api.model.VideoItem
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.util.ViewInflater
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.feature.account.model.helper.AuthorVideoDataHelper
import com.dorveria.transduck.feature.homepage.data.event.PlayVideoEvent
import com.dorveria.transduck.feature.preview.edit.BitmapLoader

/**
 * The videos of the author page, one row each; a tap asks the author page ([parentHash], its
 * pageId) to play the video.
 */
class AuthorVideoListAdapter(private val dataHelper: AuthorVideoDataHelper,
                             private val parentHash: Int) : RecyclerView.Adapter<AuthorVideoListAdapter.ItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(ViewInflater.inflate(R.layout.item_author_video, parent))
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // The position indexes the helper's list as it is now, so it only stays valid while the
        // list has not changed since the last notify.
        holder.bind(dataHelper.videos[position], parentHash)
    }

    override fun getItemCount(): Int {
        return dataHelper.videos.size
    }

    /**
     * Redraws every row, since the helper gives no hint of which videos changed.
     */
    fun notifyDataChanged() {
        notifyDataSetChanged()
    }

    class ItemViewHolder(itemView: View) : BaseViewHolder(itemView) {

        private val coverView: ImageView = findView(R.id.iv_cover)
        private val titleView: TextView = findView(R.id.tv_title)
        private val likeView: TextView = findView(R.id.tv_like)

        fun bind(video: VideoItem, parentHash: Int) {
            ImageLoader.getInstance().displayImage(video.cover, coverView, BitmapLoader.defaultDisplayOptions())
            titleView.text = video.title
            // A null like count is shown as 0, so the text reads "♥ 0"; a count of 12 reads "♥
            // 12".
            likeView.text = "♥ " + (video.likeCount ?: 0)
            // The listener is set again on every bind, so a recycled row always plays the video it
            // is showing now rather than the one it was first bound to.
            itemView.setOnClickListener(object : GKOnClickListener() {
                override fun onViewClick(id: Int, v: View) {
                    RxBus.post(PlayVideoEvent(parentHash, null, video))
                }
            })
        }
    }
}
