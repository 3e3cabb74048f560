/*
 * Gson model whose "ws" array maps to a list of LatticeWordSpan.
 */
package com.dorveria.transduck.feature.order.model.lattice

import com.google.gson.annotations.SerializedName

class LatticeSegment(
    @SerializedName("ws") val words: List<LatticeWordSpan>? = null,
)
