/*
 * Wraps the follow and unfollow endpoints for authors in RxJava observables that are subscribed on
 * the IO scheduler. Each call gets its Retrofit service from RetrofitClient. For each reply item,
 * doOnNext sends a Sensors tracking event with the page and author details, then posts
 * FollowStateEvent on RxBus. An error skips both side effects and goes straight to the subscriber.
 */
package com.dorveria.transduck.feature.account.data.api

import com.dorveria.third.sensorsanalytics.SensorsTracker
import com.dorveria.transduck.client.RetrofitClient
import com.dorveria.transduck.client.model.ApiResult
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.feature.account.data.event.FollowStateEvent
import retrofit2.http.DELETE
import retrofit2.http.POST
import retrofit2.http.Path
import rx.Observable
import rx.schedulers.Schedulers

/**
 * Follows and unfollows authors for the signed-in user. Once the backend has taken the change, the
 * change is tracked and FollowStateEvent tells every open page; a failed request only errors.
 */
object FollowApi {

    /**
     * Both calls use the same path and are told apart only by POST versus DELETE.
     */
    interface Service {
        @POST("authors/{id}/follow")
        fun follow(@Path("id") authorId: String): Observable<ApiResult>

        @DELETE("authors/{id}/follow")
        fun unfollow(@Path("id") authorId: String): Observable<ApiResult>
    }

    /**
     * Only pageName and authorId are required. Missing text values are tracked as empty strings
     * and counts default to zero, because the tracking map holds non-null values.
     */
    fun follow(pageName: String, authorId: String, nickname: String?, avatar: String? = null,
               description: String? = null, followersCount: Long = 0, followingCount: Long = 0,
               source: String? = null): Observable<ApiResult> {
        // Nothing is sent until the caller subscribes.
        return service().follow(authorId)
                .subscribeOn(Schedulers.io())
                .doOnNext {
                    SensorsTracker.getInstance().track("follow", hashMapOf<String, Any>(
                            "page_name" to pageName,
                            "producer_id" to authorId,
                            "producer_nickname" to (nickname ?: ""),
                            "producer_avatar" to (avatar ?: ""),
                            "producer_description" to (description ?: ""),
                            "followers_count" to followersCount,
                            "following_count" to followingCount,
                            "source" to (source ?: "")))
                    // Posted after tracking for each reply item, so listening pages mark this
                    // author as followed.
                    RxBus.post(FollowStateEvent(authorId, true))
                }
    }

    /**
     * Tracks fewer details than follow: only the page, the author id and the nickname.
     */
    fun unfollow(pageName: String, authorId: String, nickname: String?): Observable<ApiResult> {
        return service().unfollow(authorId)
                .subscribeOn(Schedulers.io())
                .doOnNext {
                    SensorsTracker.getInstance().track("unfollow", hashMapOf<String, Any>(
                            "page_name" to pageName,
                            "producer_id" to authorId,
                            "producer_nickname" to (nickname ?: "")))
                    RxBus.post(FollowStateEvent(authorId, false))
                }
    }

    /**
     * Asks RetrofitClient's shared instance for the service on each call instead of keeping one
     * here.
     */
    private fun service(): Service = RetrofitClient.getInstance().createService(Service::class.java)
}
