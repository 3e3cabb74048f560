package com.dorveria.transduck.feature.preview.image

/**
 * Told when the selected fonts change.
 */
interface FontChangeListener {
    fun onFontChanged(vararg fonts: String)
}
