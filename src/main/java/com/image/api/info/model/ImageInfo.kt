package com.image.api.info.model

/**
 * Qiniu's answer to "<image url>?imageInfo": the stored image's pixel width and height.
 */
class ImageInfo {
    /**
     * Either field is null when the answer does not contain it.
     */
    var width: Int? = null
    var height: Int? = null
}
