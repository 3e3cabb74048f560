/*
 * Describes one image tied to a span of words, with @SerializedName mapping its fields to
 * snake_case JSON keys for Gson.
 */
package com.dorveria.transduck.feature.db.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Only url is non-null; id defaults to null, but the start and end word ids must be passed,
 * possibly as null.
 */
data class WordDanceImage(@SerializedName("id") val id: String? = null,
                          @SerializedName("url") val url: String,
                          @SerializedName("start_word_id") val startWordId: String?,
                          @SerializedName("end_word_id") val endWordId: String?) : Serializable
