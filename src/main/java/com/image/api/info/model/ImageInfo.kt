package com.image.api.info.model

import com.google.gson.annotations.SerializedName

/**
 * Qiniu's answer to "<image url>?imageInfo": the stored image's size in bytes, format, pixel width
 * and height, and colour model.
 */
class ImageInfo {
    @SerializedName("size")
    var size: Long? = null
    @SerializedName("format")
    var format: String? = null
    @SerializedName("width")
    var width: Int? = null
    @SerializedName("height")
    var height: Int? = null
    @SerializedName("colorModel")
    var colorModel: String? = null
}
