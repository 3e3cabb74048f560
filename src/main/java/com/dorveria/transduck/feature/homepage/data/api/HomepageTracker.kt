/*
 * Gets a Retrofit Service from RetrofitClient for each call and runs every request on the io
 * scheduler. like and unlike return their Observable unsubscribed, so nothing is sent until the
 * caller subscribes, and their analytics event and bus post run only when a result arrives. The
 * play, download and share reports subscribe themselves and pass errors to IgnoreThrowableAction,
 * so callers get nothing back from them.
 */
package com.dorveria.transduck.feature.homepage.data.api

import com.dorveria.third.sensorsanalytics.SensorsTracker
import com.dorveria.transduck.client.RetrofitClient
import com.dorveria.transduck.client.model.ApiResult
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.feature.homepage.data.event.LikeStateEvent
import com.dorveria.transduck.feature.homepage.data.event.VideoShareEvent
import com.google.gson.annotations.SerializedName
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.POST
import retrofit2.http.Path
import rx.Observable
import rx.schedulers.Schedulers

/**
 * The feed's calls to the backend about videos: likes (whose result tells every open page through
 * LikeStateEvent), and the plays, downloads and shares it counts (a share through VideoShareEvent).
 */
object HomepageTracker {

    /**
     * Body of a play report; SerializedName gives Gson the snake_case field names the request
     * sends.
     */
    class PlayedRequest(
            @SerializedName("author_id") val authorId: String,
            @SerializedName("start_time") val startTime: Long,
            @SerializedName("end_time") val endTime: Long
    )

    /**
     * Like and unlike hit the same path, with POST adding the like and DELETE removing it.
     */
    interface Service {
        @POST("videos/{id}/like")
        fun like(@Path("id") videoId: String): Observable<ApiResult>

        @DELETE("videos/{id}/like")
        fun unlike(@Path("id") videoId: String): Observable<ApiResult>

        @POST("videos/{id}/plays")
        fun played(@Path("id") videoId: String,
                   @Body request: PlayedRequest): Observable<ApiResult>

        @POST("videos/{id}/downloads")
        fun downloaded(@Path("id") videoId: String): Observable<ApiResult>

        @POST("videos/{id}/shares")
        fun shared(@Path("id") videoId: String): Observable<ApiResult>
    }

    /**
     * [authorId] is the video's author as the list holds it, [accountId] as the tapped page shows it.
     */
    fun like(authorId: String, accountId: String, videoId: String, title: String, likeCount: Long,
             playCount: Long, cover: String, url: String, pageName: String): Observable<ApiResult> {
        return service().like(videoId)
                .subscribeOn(Schedulers.io())
                .doOnNext {
                    // Runs on the io thread for each result; an error skips it, so a failed like
                    // neither tracks nor posts anything. accountId is what goes out as
                    // producer_id.
                    trackLike("like", accountId, videoId, title, likeCount, playCount, cover, url, pageName)
                    // The event carries authorId, not accountId, so lists can match it against
                    // their own data.
                    RxBus.post(LikeStateEvent(videoId, true, authorId))
                }
    }

    fun unlike(authorId: String, accountId: String, videoId: String, title: String, likeCount: Long,
               playCount: Long, cover: String, url: String, pageName: String): Observable<ApiResult> {
        // Same flow as like, with unlike tracked and false posted.
        return service().unlike(videoId)
                .subscribeOn(Schedulers.io())
                .doOnNext {
                    trackLike("unlike", accountId, videoId, title, likeCount, playCount, cover, url, pageName)
                    RxBus.post(LikeStateEvent(videoId, false, authorId))
                }
    }

    /**
     * Reports that [videoId] was played from [startTime] to [endTime] (ms since the epoch); a
     * failure is only logged.
     */
    fun trackPlayed(videoId: String, startTime: Long, endTime: Long, authorId: String) {
        // The PlayedRequest is sent as the JSON body of the request.
        service().played(videoId, PlayedRequest(authorId, startTime, endTime))
                .subscribeOn(Schedulers.io())
                .subscribe({ }, IgnoreThrowableAction())
    }

    fun trackDownload(title: String?, id: String?) {
        // A null or empty id returns before any request is made.
        if (id.isNullOrEmpty()) {
            return
        }
        service().downloaded(id)
                .subscribeOn(Schedulers.io())
                .subscribe({ }, IgnoreThrowableAction())
    }

    fun trackShare(title: String?, id: String?) {
        if (id.isNullOrEmpty()) {
            return
        }
        service().shared(id)
                .subscribeOn(Schedulers.io())
                .subscribe({ RxBus.post(VideoShareEvent(id)) }, IgnoreThrowableAction())
    }

    private fun trackLike(event: String, producerId: String, videoId: String, title: String, likeCount: Long,
                          playCount: Long, cover: String, url: String, pageName: String) {
        // The like or unlike event carries the counts exactly as the caller passed them.
        SensorsTracker.getInstance().track(event, hashMapOf<String, Any>(
                "page_name" to pageName,
                "producer_id" to producerId,
                "video_id" to videoId,
                "title" to title,
                "like_count" to likeCount,
                "play_count" to playCount,
                "cover" to cover,
                "url" to url))
    }

    /**
     * Nothing is cached here; each call asks RetrofitClient for the Service again.
     */
    private fun service(): Service = RetrofitClient.getInstance().createService(Service::class.java)
}
