/*
 * Gson model of order details; only failType and status are readable outside, while orderId and
 * originalDuration stay private.
 */
package com.dorveria.transduck.feature.order.model

import com.google.gson.annotations.SerializedName

class OrderInfo(
    @SerializedName("failType") val failType: Int? = null,
    @SerializedName("status") val status: Int? = null,
    @SerializedName("orderId") private val orderId: String? = null,
    @SerializedName("originalDuration") private val originalDuration: Int? = null,
)
