/*
 * Shows the videos held in a VideoStoreState as thumbnail rows inflated from item_video_thumbnail.
 * A null state gives zero rows, and refresh must be called after the state's list is replaced or
 * extended so that the rows are rebound.
 */
package com.dorveria.transduck.feature.videostore.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.dorveria.transduck.R
import com.dorveria.transduck.common.view.util.ViewInflater
import com.dorveria.transduck.feature.videostore.model.VideoStoreState
import com.dorveria.transduck.feature.videostore.viewholder.VideoViewHolder

class VideoStoreAdapter(private val state: VideoStoreState?) : RecyclerView.Adapter<VideoViewHolder>() {
    override fun getItemCount(): Int {
        return state?.videoCount ?: 0
    }


    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        val video = state?.getVideo(position)
        // A position past the end of the list yields null, and the holder is then left unbound.
        if (video != null) {
            holder.bindVideo(video)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        val view = ViewInflater.inflate(R.layout.item_video_thumbnail, parent, false)
        return VideoViewHolder(view)
    }

    fun refresh() {
        notifyDataSetChanged()
    }
}
