package com.dorveria.transduck.client.model

import com.google.gson.annotations.SerializedName

/**
 * An author's public profile (VideoApi.fetchAuthor).
 */
class AuthorInfo {

    /** The author's description line. */
    @SerializedName("title")
    var title: String? = null
}
