@file:JvmName("DateUtil")

package com.dorveria.transduck.common.time

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

fun parseIsoTime(isoTime: String?): Long? {
    if (isoTime != null && isoTime.length > 0) {
        // The input has six fraction digits and a zone, for example
        // "2017-03-01T10:00:00.000000+08:00". Only the first three are read, as milliseconds (the
        // pattern letter S counts milliseconds, so all six would add up to 999999 ms). Input in
        // any other shape returns null.
        val sf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.getDefault())
        try {
            val date = sf.parse(isoTime.replaceFirst(Regex("(\\.\\d{3})\\d+"), "$1"))
            return date.time
        } catch (e: ParseException) {
            return null
        }

    }
    return null
}
