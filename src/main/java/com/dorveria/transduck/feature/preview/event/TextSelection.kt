/*
 * Gson-mapped text selection: the text, its position and selection start, all publicly readable.
 */
package com.dorveria.transduck.feature.preview.event

import com.google.gson.annotations.SerializedName

class TextSelection (
        @SerializedName("text")
        val text: String?,
        @SerializedName("position")
        val position: Int,
        @SerializedName("selection_start")
        val selectionStart: Int) {
}
