package com.dorveria.transduck.api.service;

import java.util.List;

import com.dorveria.transduck.api.model.ShareItem;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

import rx.Observable;

/**
 * The authorization value is "JWT <token>" or null; Retrofit leaves a null header out.
 */
public interface RecommendApi {

    /**
     * The next videos recommended to this device, at most count; empty once none are left.
     */
    @GET("recommend/videos")
    Observable<List<ShareItem>> getRecommendList(@Header("Authorization") String authorization, @Query("count") int count);
}
