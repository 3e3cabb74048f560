/*
 * Gson model for an order's content: optional order info and a result string.
 */
package com.dorveria.transduck.feature.order.model

import com.google.gson.annotations.SerializedName

class OrderContent(
    @SerializedName("orderInfo") val orderInfo: OrderInfo? = null,
    @SerializedName("orderResult") val orderResult: String? = null,
)
