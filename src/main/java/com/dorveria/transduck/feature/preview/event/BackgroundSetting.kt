/*
 * Gson-mapped background choice made of a local-picture flag, a color string and a picture path.
 */
package com.dorveria.transduck.feature.preview.event

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so BackgroundSetting() is non-local with no color and no path.
 */
class BackgroundSetting(
        @SerializedName("is_local_picture")
        val isLocalPicture : Boolean = false,
        @SerializedName("background_color_string")
        val backgroundColorString : String? = null,
        @SerializedName("background_picture_path")
        val backgroundPicturePath : String? = null) {
}
