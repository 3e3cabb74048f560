package com.dorveria.transduck.common

import android.util.Log

/**
 * android.util.Log; every level takes a tag and a message that may be null.
 */
object Logger {

    /**
     * log and d are other names for debug.
     */
    @JvmStatic
    fun log(tag: String, message: String?) = debug(tag, message)

    @JvmStatic
    fun d(tag: String, message: String?) = debug(tag, message)

    @JvmStatic
    fun debug(tag: String, message: String?) {
        // toString() logs a null message as "null" instead of passing null to Log.
        Log.d(tag, message.toString())
    }

    @JvmStatic
    fun info(tag: String, message: String?) {
        Log.i(tag, message.toString())
    }

    @JvmStatic
    fun error(tag: String, message: String?) {
        Log.e(tag, message.toString())
    }
}
