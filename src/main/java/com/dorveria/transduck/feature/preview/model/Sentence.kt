/*
 * Models one timed sentence for preview. Gson maps it through the snake_case names in
 * @SerializedName, and Java Serializable lets it be stored or passed around. Its start and end
 * override the timing members of Timed.
 */
package com.dorveria.transduck.feature.preview.model

import com.google.gson.annotations.SerializedName
import com.dorveria.transduck.feature.db.model.WordDanceImage
import com.dorveria.transduck.feature.preview.sentence.Timed
import com.dorveria.transduck.feature.preview.view.adapter.ColorAdapter
import java.io.Serializable

/**
 * Only text, start and end have no defaults. An unset majorTextColor takes the first entry of
 * ColorAdapter.defaultColors, and errorContent is the only read-only field.
 */
data class Sentence(
        @SerializedName("id")
        var id: String? = null,
        @SerializedName("text")
        var text: String?,
        @SerializedName("start")
        override var start: Long,
        @SerializedName("end")
        override var end: Long,

        @SerializedName("is_major")
        var isMajor: Boolean = false,
        @SerializedName("major_text_color")
        var majorTextColor: String = ColorAdapter.defaultColors[0],
        @SerializedName("error_content")
        val errorContent: String? = null,
        @SerializedName("rotate_type")
        var rotateType: Int = 0,
        @SerializedName("is_rotate_sentence")
        var isRotateSentence: Boolean = false,
        @SerializedName("word_dance_image")
        var wordDanceImage: WordDanceImage? = null
) : Serializable, Timed
