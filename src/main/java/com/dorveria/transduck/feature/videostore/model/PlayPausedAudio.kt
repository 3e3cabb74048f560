package com.dorveria.transduck.feature.videostore.model

/**
 * audioPath: 可为 null
 */
data class PlayPausedAudio(val eventFilter: Int, val audioPath: String?) {
}
