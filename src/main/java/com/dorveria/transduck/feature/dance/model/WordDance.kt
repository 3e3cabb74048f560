/*
 * Holds a dance's id with optional display settings, audio source, creation date, publish flag and
 * sentences, each null by default. Being Serializable, serializing it needs each Sentence
 * serializable too.
 */
package com.dorveria.transduck.feature.dance.model

import com.dorveria.transduck.feature.preview.sentence.Sentence
import java.io.Serializable
import java.util.Date

data class WordDance (
        val id: String,
        var backgroundColor: String? = null,
        var backgroundPicPath: String? =null,
        var typefaceAlias: String? =null,
        var standardTextColor: String? = null,
        var audioUrl: String? =null,
        var audioPath: String? = null,
        var createDate: Date? =null,
        var isPublished: Boolean? =null,
        var sentenceList: List<Sentence>?=null
):Serializable
