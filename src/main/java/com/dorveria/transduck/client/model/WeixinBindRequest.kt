/*
 * Carries the WeChat access token and open id sent as the weixin/bind body, under the same keys
 * WeixinAccessToken uses.
 */
package com.dorveria.transduck.client.model

import com.google.gson.annotations.SerializedName

/**
 * Body of POST weixin/bind.
 */
class WeixinBindRequest {

    @SerializedName("access_token")
    var accessToken: String? = null

    @SerializedName("open_id")
    var openId: String? = null
}
