/*
 * Turns millisecond durations into minute:second text and dates into year-month-day text, in the
 * default locale; null input gives null.
 */
package com.dorveria.transduck.feature.videostore.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeFormatter {

    /**
     * Whole seconds, minutes unpadded and not capped at 60: 125000 ms gives "2:05" and 3725000
     * gives "62:05".
     */
    fun formatDuration(duration: Int?): String? {
        return duration?.let {
            val seconds = it / 1000
            String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60)
        }
    }

    /**
     * Like formatDuration but with minutes padded to two digits, so 65000 ms gives "01:05".
     */
    fun formatDurationPadded(duration: Int?): String? {
        return duration?.let {
            val seconds = it / 1000
            String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60)
        }
    }

    fun formatDate(date: Date?): String? {
        return date?.let {
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date)
        }
    }
}
