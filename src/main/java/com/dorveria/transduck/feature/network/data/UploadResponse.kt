package com.dorveria.transduck.feature.network.data

import com.dorveria.transduck.feature.order.model.OrderIdInfo
import com.google.gson.annotations.SerializedName

/**
 * The transcription service's answer to an upload: "000000" and the new order's id on success.
 */
class UploadResponse(
    @SerializedName("code") val code: String? = null,
    @SerializedName("descInfo") val descInfo: String? = null,
    @SerializedName("content") val orderIdInfo: OrderIdInfo? = null,
)
