/*
 * Gson model for the "st" object; ChineseTextAssembler reads only begin, parsed as an integer
 * offset, and segments, while the other string fields stay private.
 */
package com.dorveria.transduck.feature.order.model.lattice

import com.google.gson.annotations.SerializedName

class LatticeSentence(
    @SerializedName("bg") val begin: String? = null,
    @SerializedName("ed") private val end: String? = null,
    @SerializedName("pa") private val pause: String? = null,
    @SerializedName("sc") private val score: String? = null,
    @SerializedName("rl") private val role: String? = null,
    @SerializedName("rt") val segments: List<LatticeSegment>? = null,
)
