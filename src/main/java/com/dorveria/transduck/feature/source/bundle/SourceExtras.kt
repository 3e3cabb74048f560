package com.dorveria.transduck.feature.source.bundle

import android.os.Bundle

/**
 * Writes and reads the analytics "from", "from_order" and "from_category" extras that PageSource
 * tracks.
 */
object SourceExtras {

    const val KEY_FROM = "from"
    const val KEY_FROM_ORDER = "from_order"
    const val KEY_FROM_CATEGORY = "from_category"

    /**
     * Arguments for a page opened from [from]; the page reads it back with [getSource].
     */
    @JvmStatic
    fun create(from: String): Bundle = Bundle().apply { putString(KEY_FROM, from) }

    @JvmStatic
    fun getSource(arguments: Bundle?): String = arguments?.getString(KEY_FROM) ?: ""

    @JvmStatic
    fun getSourceOrder(arguments: Bundle?): Int? =
            if (arguments?.containsKey(KEY_FROM_ORDER) == true) arguments.getInt(KEY_FROM_ORDER) else null

    @JvmStatic
    fun getSourceCategory(arguments: Bundle?): String = arguments?.getString(KEY_FROM_CATEGORY) ?: ""
}
