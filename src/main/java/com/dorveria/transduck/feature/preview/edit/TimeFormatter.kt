package com.dorveria.transduck.feature.preview.edit

/**
 * Formats a millisecond duration as "MM:SS" (or "00:SS" when under a minute).
 */
object TimeFormatter {

    /**
     * Fractions of a second are truncated, and minutes are not capped at 59. For example,
     * 3,725,000 ms gives "62:05".
     */
    fun formatDuration(durationMs: Long): String {
        val secs = durationMs / 1000
        return if (secs < 60) {
            "00:${padTwoDigits(secs)}"
        } else {
            val mins = secs / 60
            "${padTwoDigits(mins)}:${padTwoDigits(secs % 60)}"
        }
    }

    private fun padTwoDigits(value: Long): String =
            if (value in 0..9) "0$value" else value.toString()
}
