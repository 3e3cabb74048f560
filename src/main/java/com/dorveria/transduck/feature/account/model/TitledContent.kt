/*
 * Gson model pairing a title with an optional content string.
 */
package com.dorveria.transduck.feature.account.model

import com.google.gson.annotations.SerializedName

class TitledContent(
        @SerializedName("title") val title: String,
        @SerializedName("content") val content: String?
)
