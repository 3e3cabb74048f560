/*
 * Identifies a sentence by index together with its is_major flag.
 */
package com.dorveria.transduck.feature.preview.event

import com.google.gson.annotations.SerializedName

class SentenceIndex (
        @SerializedName("index")
        val index: Int,
        @SerializedName("is_major")
        val isMajor: Boolean) {
}
