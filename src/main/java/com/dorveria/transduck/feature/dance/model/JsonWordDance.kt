package com.dorveria.transduck.feature.dance.model

import com.google.gson.annotations.SerializedName

/**
 * 这个类用于 GSON 解析 json 字符串
 */
data class JsonWordDance(
    @SerializedName(value = "id")
    var id: String?,
    @SerializedName(value = "create_date")
    var createDate: String? = null,
    @SerializedName(value = "update_date")
    var updateDate: String? = null,
    @SerializedName(value = "duration")
    var duration: Long? = null,
    @SerializedName(value = "background_color")
    var backgroundColor: String? = null,
    @SerializedName(value = "background_image")
    var backgroundPicPath: String? = null,
    @SerializedName(value = "font_name")
    var typefaceAlias: String? = null,
    @SerializedName(value = "standard_text_color")
    var standardTextColor: String? = null,
    @SerializedName(value = "audio_url")
    var audioUrl: String? = null,
    @SerializedName(value = "plain_text")
    var plainText: String? = null,
    @SerializedName(value = "xunfei_result")
    var xfResult: String? = null,
    @SerializedName(value = "word_list")
    var wordList: List<JsonWord>? = null,
    var accountId: String? = null,
    var publishStatus: String? = null,
    var videoUrl: String? = null,
    var title: String? = null,
    var updateDateMicroSeconds: String? = null
)
