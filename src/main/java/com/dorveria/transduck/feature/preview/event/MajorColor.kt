/*
 * Pairs a color string with an is_major flag for mapping through Gson.
 */
package com.dorveria.transduck.feature.preview.event

import com.google.gson.annotations.SerializedName

class MajorColor (
        @SerializedName("is_major")
        val isMajor: Boolean,
        @SerializedName("color_string")
        val colorString: String
) {
}
