package com.dorveria.transduck.feature.dance.model

import com.google.gson.annotations.SerializedName

/**
 * 这个类用于 GSON 解析 json 字符串
 */
data class JsonWord(
    @SerializedName(value = "id")
    var id: String?,
    @SerializedName(value = "record_id")
    var recordId: String? = null,
    @SerializedName(value = "text")
    var text: String? = null,
    @SerializedName(value = "start")
    var start: Long? = null,
    @SerializedName(value = "end")
    var end: Long? = null,
    @SerializedName(value = "is_major")
    var isMajor: Boolean? = null,
    @SerializedName(value = "major_text_color")
    var majorTextColor: String? = null,
    @SerializedName(value = "error_content")
    var errorContent: String? = null,
    @SerializedName(value = "rotate_type")
    var rotateType: Int? = null
)
