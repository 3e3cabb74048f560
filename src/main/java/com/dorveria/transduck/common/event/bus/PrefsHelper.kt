package com.dorveria.transduck.common.event.bus

import android.content.Context
import android.content.SharedPreferences

object PrefsHelper {
    private var prefs: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    private var committed: Boolean = false


    fun init(context: Context) {
        prefs = context.getSharedPreferences("com.zaihang.worddance", Context.MODE_PRIVATE)
        editor = prefs!!.edit()
        // Commits an empty edit. Every read and write below is skipped while that commit has not
        // succeeded, and reads fall back to the default.
        committed = editor!!.commit()
    }

    fun putBoolean(key: String, value: Boolean) {
        if (!committed) {
            return
        }
        editor!!.putBoolean(key, value)
        // commit() writes synchronously, so it blocks the calling thread until the value is saved.
        editor!!.commit()
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        var value = defaultValue
        if (committed) {
            value = prefs!!.getBoolean(key, value)
        }
        return value

    }

    fun putString(key: String, value: String) {
        if (!committed) {
            return
        }
        editor!!.putString(key, value)
        editor!!.commit()

    }

    fun getString(key: String, defaultValue: String?): String? {
        var value = defaultValue
        if (committed) {
            value = prefs!!.getString(key, value)
        }
        return value
    }

    fun getStringOrNull(key: String): String? {
        return getString(key, null)
    }

    /**
     * The stored boolean, or null when the key holds none.
     */
    fun get(key: String): Boolean? {
        if (!committed || !prefs!!.contains(key)) {
            return null
        }
        return prefs!!.getBoolean(key, false)
    }

    fun remove(key: String) {
        if (!committed) {
            return
        }
        editor!!.remove(key)
        editor!!.commit()
    }


}
