package com.dorveria.transduck.feature.preview.image

/**
 * Told when the selected option (a typeface alias or a colour) changes.
 */
interface OptionChangeListener {
    /**
     * Vararg: a listener may get one value, several or none.
     */
    fun onOptionChanged(vararg args: String)
}
