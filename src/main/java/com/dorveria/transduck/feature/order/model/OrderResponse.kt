package com.dorveria.transduck.feature.order.model

import com.google.gson.annotations.SerializedName

/**
 * 订单响应
 */
class OrderResponse(
    @SerializedName("code") val code: String? = null,
    @SerializedName("content") val content: OrderContent? = null,
    @SerializedName("descInfo") val descInfo: String? = null,
)
