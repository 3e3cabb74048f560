package com.dorveria.transduck.client.model

import com.google.gson.annotations.SerializedName

/**
 * Body of PUT account/profile; fields left null are not sent, so only the set ones change.
 */
class ProfileUpdateRequest {

    /**
     * Set only what should change; a null field is left out of the body, and the server keeps its
     * value.
     */
    @SerializedName("avatar")
    var avatar: String? = null

    @SerializedName("nickname")
    var nickname: String? = null

    @SerializedName("intro")
    var intro: String? = null
}
