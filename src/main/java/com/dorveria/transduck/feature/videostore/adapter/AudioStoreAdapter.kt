/*
 * Binds audio entries from a shared AudioStoreState into rows inflated from item_audio. Each row
 * also gets the store's selected path and playback fields, so one state drives every row's playing
 * status. A null state gives an empty list, and refresh rebinds all rows after the state changes
 * elsewhere.
 */
package com.dorveria.transduck.feature.videostore.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.dorveria.transduck.R
import com.dorveria.transduck.common.view.util.ViewInflater
import com.dorveria.transduck.feature.videostore.model.AudioStoreState
import com.dorveria.transduck.feature.videostore.viewholder.AudioViewHolder

class AudioStoreAdapter(private val state: AudioStoreState?,
                        private val filter: Int) : RecyclerView.Adapter<AudioViewHolder>() {
    override fun getItemCount(): Int {
        return state?.audioCount ?: 0
    }


    override fun onBindViewHolder(holder: AudioViewHolder, position: Int) {
        val audio = state?.getAudio(position)
        if (audio != null) {
            // The last row gets no divider; with 3 entries, positions 0 and 1 show one and
            // position 2 does not.
            val showDivider = position != (state?.audioCount ?: 0) - 1
            holder.bind(audio, showDivider, state?.selectedAudioPath, state?.playing, state?.playedProgress, state?.playedDuration)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioViewHolder {
        val view = ViewInflater.inflate(R.layout.item_audio, parent, false)
        // The filter value is passed unchanged to every holder this adapter creates.
        return AudioViewHolder(view, filter)
    }

    fun refresh() {
        notifyDataSetChanged()
    }
}
