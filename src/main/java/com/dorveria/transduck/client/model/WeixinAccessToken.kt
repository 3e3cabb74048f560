package com.dorveria.transduck.client.model

import com.google.gson.annotations.SerializedName

/**
 * WeChat token from GET weixin/access_token. Open because RequestWrapper extends it.
 */
open class WeixinAccessToken {

    /**
     * Same JSON names as WeixinBindRequest, so both values carry over to a bind request unchanged.
     */
    @SerializedName("access_token")
    var accessToken: String? = null

    @SerializedName("open_id")
    var openId: String? = null
}
