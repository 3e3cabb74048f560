/*
 * Small formatting helpers for durations, dates and random identifiers; both formatters return
 * null for null input.
 */
package com.dorveria.transduck.feature.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object FormatUtils {
    /**
     * 将毫秒时长格式化为 "MM:SS" 形式
     */
    fun formatDuration(durationMs: Long?): String? {
        if (durationMs != null) {
            // Integer division truncates, and minutes are not capped: 125999 ms gives 125 s and
            // "02:05", while 3725000 ms gives "62:05".
            val seconds = durationMs / 1000
            return String.format(Locale.getDefault(), "%02d:%02d",
                    seconds / 60,
                    seconds % 60)
        }
        return null
    }

    /**
     * 将日期格式化为 "M月d日 H:mm" 形式
     */
    fun formatDate(date: Date?): String? {
        if (date != null) {
            // A new SimpleDateFormat is made on each call, because that class keeps mutable state
            // and must not be shared between threads.
            val sf = SimpleDateFormat("M月d日 H:mm", Locale.getDefault())
            return sf.format(date)
        }
        return null
    }

    fun generateUuid(): String {
        // Removing the dashes leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "")
    }
}
