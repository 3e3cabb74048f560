package com.dorveria.transduck.client.model

import com.google.gson.annotations.SerializedName

/**
 * Plain result of a write request, e.g. {"success": true}.
 */
class ApiResult {

    @SerializedName("success")
    var success: Boolean? = null

    /**
     * Nullable: a body without "success" gives null, which is neither true nor false.
     */
    fun isSuccess(): Boolean? = success
}
