/*
 * Declares the Retrofit calls behind the author page: the author's profile and a page of that
 * author's videos, each returned as an RxJava Observable. Both take the Authorization header value
 * that UserSession.getAuthorization builds.
 */
package com.dorveria.transduck.api.service;

import java.util.List;

import com.dorveria.transduck.client.model.AuthorInfo;
import com.dorveria.transduck.api.model.VideoItem;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface VideoApi {

    /**
     * The author id fills the {id} path segment, and the body is parsed as AuthorInfo.
     */
    @GET("authors/{id}")
    Observable<AuthorInfo> fetchAuthor(@Header("Authorization") String authorization, @Path("id") String authorId);

    /**
     * Pages count from 1; a page past the last one is empty.
     */
    @GET("authors/{id}/videos")
    Observable<List<VideoItem>> fetchVideos(@Header("Authorization") String authorization, @Path("id") String authorId,
                                            @Query("page") int page, @Query("page_size") int pageSize);
}
