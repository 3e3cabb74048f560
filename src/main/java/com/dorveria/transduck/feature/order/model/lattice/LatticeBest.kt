package com.dorveria.transduck.feature.order.model.lattice

import com.google.gson.annotations.SerializedName

/**
 * 转写结果（lattice 格式）中的单条结果，其中 json_1best 为字符串化的 JSON，需要二次解析
 */
class LatticeBest(
    @SerializedName("json_1best") val json1Best: String? = null,
)
