/*
 * Gson-mapped selected content, with its position and selection start under snake_case keys.
 */
package com.dorveria.transduck.feature.preview.event

import com.google.gson.annotations.SerializedName

class ContentSelection (
        @SerializedName("content")
        val content: String?,
        @SerializedName("position")
        val position: Int,
        @SerializedName("selection_start")
        private val selectionStart: Int) {
}
