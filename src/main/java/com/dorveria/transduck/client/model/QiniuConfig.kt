package com.dorveria.transduck.client.model

import com.google.gson.annotations.SerializedName

/**
 * Upload token for a Qiniu bucket (qiniu/config).
 */
class QiniuConfig {

    /**
     * This is the upload token for the bucket in qiniu/config's reply.
     */
    @SerializedName("token")
    var token: String? = null

    @SerializedName("hash")
    var hash: String? = null
}
