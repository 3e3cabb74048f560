/*
 * Gson model for one word span: its word list plus integer begin and end, which
 * ChineseTextAssembler scales by 10.
 */
package com.dorveria.transduck.feature.order.model.lattice

import com.google.gson.annotations.SerializedName

class LatticeWordSpan(
    @SerializedName("cw") val words: List<LatticeWord>? = null,
    @SerializedName("wb") val wordBegin: Int? = null,
    @SerializedName("we") val wordEnd: Int? = null,
)
