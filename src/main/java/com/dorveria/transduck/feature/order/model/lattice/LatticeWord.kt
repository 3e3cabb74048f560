/*
 * Gson model for one word entry; ChineseTextAssembler keeps w only when wp is "n" or "s".
 */
package com.dorveria.transduck.feature.order.model.lattice

import com.google.gson.annotations.SerializedName

class LatticeWord(
    @SerializedName("w") val w: String? = null,
    @SerializedName("wp") val wp: String? = null,
)
