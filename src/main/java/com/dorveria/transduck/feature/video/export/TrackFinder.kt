/*
 * Checks a MediaExtractor's tracks in index order and returns the index of the first track whose
 * format MIME type equals the requested one.
 */
package com.dorveria.transduck.feature.video.export

import android.media.MediaExtractor
import android.media.MediaFormat

object TrackFinder {
    fun findTrackIndex(mediaExtractor: MediaExtractor, mediaMimeType: String): Int {
        val trackCount = mediaExtractor.trackCount
        for (i in 0 until trackCount) {
            val trackFormat = mediaExtractor.getTrackFormat(i)
            val trackMimeType = trackFormat.getString(MediaFormat.KEY_MIME)
            if (trackMimeType == mediaMimeType) {
                return i
            }
        }
        // -1 means no track matched, which is also the result when the extractor has no tracks.
        return -1
    }
}
