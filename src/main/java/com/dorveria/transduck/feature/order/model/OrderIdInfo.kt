/*
 * Gson model holding a single optional order id, read from "orderId".
 */
package com.dorveria.transduck.feature.order.model

import com.google.gson.annotations.SerializedName

class OrderIdInfo(
    @SerializedName("orderId") val orderId: String? = null,
)
