/*
 * Fetches upload configuration for the bucket named in the query parameter, sending the caller's
 * Authorization header.
 */
package com.dorveria.transduck.client.api;

import com.dorveria.transduck.client.model.QiniuConfig;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

import rx.Observable;

public interface QiniuApi {

    @GET("qiniu/config")
    Observable<QiniuConfig> getQiniuConfig(@Header("Authorization") String authorization, @Query("bucket") String bucket);

}
