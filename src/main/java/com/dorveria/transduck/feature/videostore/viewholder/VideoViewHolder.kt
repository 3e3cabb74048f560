/*
 * Binds one video grid cell. It loads the thumbnail through Universal Image Loader, shows the
 * duration text from video.durationMS, and makes a tap on the image open a VideoPreviewFragment
 * for the video's URI.
 */
package com.dorveria.transduck.feature.videostore.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.feature.video.view.fragment.VideoPreviewFragment
import com.dorveria.transduck.feature.videostore.model.SimpleVideo
import com.dorveria.transduck.feature.videostore.util.TimeFormatter

class VideoViewHolder(itemView: View)
    : BaseViewHolder(itemView) {

    private val imageView: ImageView? = findView(R.id.iv_img)
    private val durationView: TextView? = findView(R.id.tv_duration)
    /**
     * Cached in memory and on disk. A transparent placeholder covers loading, an empty URI and
     * failure, so a reused cell shows no stale or broken image.
     */
    private val displayOptions: DisplayImageOptions = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .showImageOnLoading(R.color.color_transparent)
            .showImageForEmptyUri(R.color.color_transparent)
            .showImageOnFail(R.color.color_transparent)
            .build()

    fun bindVideo(video: SimpleVideo) {
        ImageLoader
                .getInstance()
                .displayImage(video.thumbnailUri, imageView, displayOptions)
        durationView?.text = TimeFormatter.formatDuration(video.durationMS)

        // The listener is replaced on every bind, so a reused cell always opens the video it
        // currently shows.
        imageView?.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(v: Int, view: View?) {
                VideoPreviewFragment.newInstance(video.videoUri).show()
            }
        })
    }
}
