/*
 * Gathers the values for saving a word dance. Only audioKey is required and fixed at construction;
 * every other field is a mutable var that defaults to null, so callers can set them afterwards,
 * and sentenceList holds Sentence objects.
 */
package com.dorveria.transduck.feature.dance.model

import com.dorveria.transduck.feature.preview.sentence.Sentence

data class SaveWordDance(
    val audioKey: String,
    var duration: Long? = null,
    var backgroundColor: String? = null,
    var backgroundPicPath: String? = null,
    var typefaceAlias: String? = null,
    var standardTextColor: String? = null,
    var audioPath: String? = null,
    var audioUrl: String? = null,
    var plainText: String? = null,
    var xfResult: String? = null,
    var sentenceList: List<Sentence>? = null,
    var publishStatus: String? = null
)
