/*
 * Retrofit declarations for listing, creating, updating, publishing and deleting voice records
 * under view_voices, each taking the caller's Authorization header value and returning an RxJava 1
 * Observable.
 */
package com.dorveria.transduck.client.api;

import com.dorveria.transduck.client.model.ApiResult;
import com.dorveria.transduck.client.model.BatchRequest;
import com.dorveria.transduck.client.model.DeleteVoiceRequest;
import com.dorveria.transduck.client.model.RemoteWordDance;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface VoiceApi {

    @GET("view_voices")
    Observable<List<RemoteWordDance>> listVoices(@Header("Authorization") String authorization);

    /**
     * Declared through HTTP with hasBody because the plain DELETE annotation cannot carry a
     * request body.
     */
    @HTTP(method = "DELETE", path = "view_voices", hasBody = true)
    Observable<ApiResult> deleteVoices(@Header("Authorization") String authorization, @Body DeleteVoiceRequest request);

    @POST("view_voices")
    Observable<ApiResult> createVoice(@Header("Authorization") String authorization, @Body BatchRequest request);

    /**
     * The datetime value is sent as the raw string the caller gives; its format is decided by the
     * caller.
     */
    @GET("view_voices/increment")
    Observable<List<RemoteWordDance>> listIncrementVoices(@Header("Authorization") String authorization, @Query("datetime") String datetime);

    /**
     * The id fills the {id} path segment and is URL-encoded by Retrofit.
     */
    @PUT("view_voices/{id}/publish")
    Observable<ApiResult> publishVoice(@Header("Authorization") String authorization, @Path("id") String id);

    /**
     * Same path and body type as createVoice; only the PUT method distinguishes the update.
     */
    @PUT("view_voices")
    Observable<ApiResult> updateVoice(@Header("Authorization") String authorization, @Body BatchRequest request);

}
