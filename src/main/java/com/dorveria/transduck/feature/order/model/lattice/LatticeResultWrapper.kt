/*
 * Gson target for one decoded json_1best string, exposing its "st" object.
 */
package com.dorveria.transduck.feature.order.model.lattice

import com.google.gson.annotations.SerializedName

class LatticeResultWrapper(
    @SerializedName("st") val st: LatticeSentence? = null,
)
