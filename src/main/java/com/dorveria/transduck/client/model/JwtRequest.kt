/*
 * Builds the sign-in body that Gson serializes for oauth/jwt. It is filled with either a mobile
 * number and verification code or a WeChat open id and access token. The three setters are second
 * names that write the same properties.
 */
package com.dorveria.transduck.client.model

import com.google.gson.annotations.SerializedName

/**
 * Body of POST oauth/jwt. [loginType] is "mobile", "weixin" or "both".
 */
class JwtRequest {

    @SerializedName("login_type")
    var loginType: String? = null

    @SerializedName("grant_type")
    var grantType: String? = null

    @SerializedName("mobile")
    var mobile: String? = null

    @SerializedName("verification_code")
    var verificationCode: String? = null

    @SerializedName("weixin_open_id")
    var weixinOpenId: String? = null

    @SerializedName("weixin_access_token")
    var weixinAccessToken: String? = null

    /**
     * Sets [loginType].
     */
    fun setProvider(provider: String?) {
        // This writes the same property as loginType, so whichever is set last is the value sent.
        loginType = provider
    }

    /**
     * Sets [weixinOpenId].
     */
    fun setOpenId(openId: String?) {
        weixinOpenId = openId
    }

    /**
     * Sets [weixinAccessToken].
     */
    fun setAccessToken(accessToken: String?) {
        weixinAccessToken = accessToken
    }
}
