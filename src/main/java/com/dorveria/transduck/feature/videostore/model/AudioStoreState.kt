/*
 * Holds the audio list and playback status that AudioStoreAdapter reads, with Gson names for
 * serialization. The list can be replaced or appended to, and a lookup past its end returns null.
 */
package com.dorveria.transduck.feature.videostore.model

import com.google.gson.annotations.SerializedName

class AudioStoreState() {
    @SerializedName("selected_audio_path")
    var selectedAudioPath: String? = null

    @SerializedName("is_playing")
    var playing: Boolean? = null

    @SerializedName("played_progress")
    var playedProgress: Int? = null

    @SerializedName("played_duration")
    var playedDuration: Int? = null

    @SerializedName("audio_list")
    private val audioList = ArrayList<SimpleAudio>()

    val audioCount: Int
        get() = audioList.size

    /**
     * Clears first, so a null argument leaves an empty list rather than the old entries.
     */
    fun setAudioList(data: List<SimpleAudio>?) {
        audioList.clear()
        if (data != null) {
            audioList.addAll(data)
        }
    }

    /**
     * Appends, and a null argument leaves the list unchanged.
     */
    fun addAudioList(data: List<SimpleAudio>?) {
        if (data != null) {
            audioList.addAll(data)
        }
    }

    fun getAudio(position: Int): SimpleAudio? {
        if (position < audioList.size) {
            return audioList[position]
        } else {
            return null
        }
    }


}
