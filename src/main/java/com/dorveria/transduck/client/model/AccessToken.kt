package com.dorveria.transduck.client.model

import com.google.gson.annotations.SerializedName

/**
 * JWT returned by oauth/jwt; sent back as "JWT <token>" in the Authorization header.
 */
class AccessToken {

    /**
     * UserSession treats a null or empty token as logged out.
     */
    @SerializedName("token")
    var token: String? = null

    /**
     * Same value as [token]; some callers read it under this name.
     */
    fun getAccessToken(): String? = token
}
