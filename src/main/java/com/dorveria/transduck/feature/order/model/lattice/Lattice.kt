package com.dorveria.transduck.feature.order.model.lattice

import com.google.gson.annotations.SerializedName

/**
 * 转写结果（lattice → json_1best → st → rt → ws → cw → w/wp）
 */
class Lattice(
    @SerializedName("lattice") val lattice: List<LatticeBest>? = null,
)
