package com.dorveria.transduck.feature.videostore.model

/**
 * audioPath: 可为 null
 */
data class PausePlayingAudio(val eventFilter: Int, val audioPath: String?) {
}
