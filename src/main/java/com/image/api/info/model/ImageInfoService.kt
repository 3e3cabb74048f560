package com.image.api.info.model

import retrofit2.http.GET
import retrofit2.http.Url
import rx.Observable

/**
 * Qiniu's image info API, on the download domain of the image: GET "<image url>?imageInfo".
 */
interface ImageInfoService {
    @GET
    fun getImageInfo(@Url url: String): Observable<ImageInfo>
}
