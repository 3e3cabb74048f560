package com.dorveria.transduck.feature.videostore.model

/**
 * audioPath: 可为 null
 */
data class SeekPlayingAudioEvent(val eventFilter: Int, val audioPath: String?, val progress: Int?) {
}
