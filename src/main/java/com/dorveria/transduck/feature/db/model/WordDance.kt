/*
 * Holds one word-dance record as a Java-serializable value: an immutable id plus nullable, mutable
 * display, timing, audio and publishing settings, with its sentences and attached images.
 */
package com.dorveria.transduck.feature.db.model

import com.dorveria.transduck.feature.preview.model.Sentence
import java.io.Serializable
import java.util.Date

/**
 * Only id is required; every other property defaults to null, so an instance can be built from an
 * id alone and filled in later. Data-class equality compares all fields, including both lists.
 */
data class WordDance(val id: String,
                     var backgroundColor: String? = null,
                     var backgroundPicPath: String? = null,
                     var typefaceAlias: String? = null,
                     var standardTextColor: String? = null,
                     var majorTextColor: String? = null,
                     var speed: Int? = null,
                     var maxDuration: Int? = null,
                     var audioUrl: String? = null,
                     var audioPath: String? = null,
                     var createDate: Date? = null,
                     var isPublished: Boolean? = null,
                     var sentenceList: List<Sentence>? = null,
                     var imageList: List<WordDanceImage>? = null) : Serializable
