/*
 * Carries a dance's fixed id plus optional duration, display settings, plain text and sentences;
 * each field but id is mutable and defaults to null.
 */
package com.dorveria.transduck.feature.dance.model

import com.dorveria.transduck.feature.preview.sentence.Sentence

data class UpdateWordDance (
        val id: String,
        var duration: Long? =null,  //视频长度
        var backgroundColor: String? = null,
        var backgroundPicPath: String? =null,
        var typefaceAlias: String? =null,
        var standardTextColor: String? = null,
        var plainText: String? =null,
        var sentenceList: List<Sentence>?=null
)
