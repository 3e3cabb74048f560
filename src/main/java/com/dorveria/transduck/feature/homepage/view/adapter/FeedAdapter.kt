package com.dorveria.transduck.feature.homepage.view.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.google.android.exoplayer2.Player
import com.dorveria.transduck.R
import com.dorveria.transduck.api.model.ShareItem
import com.dorveria.transduck.common.view.util.ViewInflater
import com.dorveria.transduck.feature.analytics.source.PageSource
import com.dorveria.transduck.feature.homepage.data.helper.VideoDataHelper
import com.dorveria.transduck.feature.homepage.view.viewholder.VideoViewHolder

/**
 * The full-screen video pages of the feed and the players, one for each video of [dataHelper].
 * [repeatMode] is the players' Player.REPEAT_MODE_*; [isMyselfVideo] hides the follow button.
 */
class FeedAdapter(private val dataHelper: VideoDataHelper,
                  private val pageId: Int,
                  private val pageSource: PageSource,
                  private val repeatMode: Int = Player.REPEAT_MODE_ALL,
                  private val isMyselfVideo: Boolean = false) : RecyclerView.Adapter<VideoViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        return VideoViewHolder(ViewInflater.inflate(R.layout.item_video_feed, parent),
                pageId, pageSource, repeatMode, isMyselfVideo)
    }

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        holder.bind(dataHelper.items[position])
    }

    override fun getItemCount(): Int {
        return dataHelper.items.size
    }

    /**
     * A page that leaves the list frees its player.
     */
    override fun onViewRecycled(holder: VideoViewHolder) {
        super.onViewRecycled(holder)
        // Without this a recycled page keeps its ExoPlayer until it is bound again, since bind
        // releases only then.
        holder.releasePlayer()
    }

    /**
     * Null for a position outside the list, such as one held from before the list shrank.
     */
    fun getItem(position: Int): ShareItem? {
        return dataHelper.items.getOrNull(position)
    }

    fun refreshItems() {
        notifyDataSetChanged()
    }

    /**
     * The items from [start] up to [end] (exclusive) were appended.
     */
    fun notifyRangeInserted(start: Int, end: Int) {
        // notifyItemRangeInserted takes a count, not an end: start 10, end 15 inserts 5 items at
        // positions 10 to 14.
        notifyItemRangeInserted(start, end - start)
    }

    fun findPosition(videoId: String): Int? {
        val position = dataHelper.items.indexOfFirst { it.id == videoId }
        // indexOfFirst gives -1 when no item has the id; that becomes null.
        return if (position < 0) null else position
    }
}
