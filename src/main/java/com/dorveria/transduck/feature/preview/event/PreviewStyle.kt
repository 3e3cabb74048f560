/*
 * Bundles what a preview needs for styling: the sentences, a typeface alias, the standard and
 * major text colors, a background color, remote and local background picture paths, and images.
 * Gson maps each value under its snake_case key.
 */
package com.dorveria.transduck.feature.preview.event

import com.google.gson.annotations.SerializedName
import com.dorveria.transduck.feature.db.model.WordDanceImage
import com.dorveria.transduck.feature.preview.sentence.Sentence
import java.util.ArrayList

/**
 * Only the major text color and the images have defaults, so callers pass the first six values,
 * including nullable ones, explicitly.
 */
class PreviewStyle (
    @SerializedName("sentences")
    val sentences:ArrayList<Sentence>,
    @SerializedName("typeface_alias")
    val typefaceAlias: String?,
    @SerializedName("text_standard_color_string")
    val textColorStandardString: String,
    @SerializedName("background_color_string")
    val backgroundColorString: String?,
    @SerializedName("background_picture_path")
    val backgroundPicturePath:String?,
    @SerializedName("background_local_picture_path")
    val backgroundLocalPicturePath:String?,
    @SerializedName("text_major_color_string")
    val textColorMajorString: String? = null,
    @SerializedName("images")
    val images: List<WordDanceImage>? = null
) {
}
