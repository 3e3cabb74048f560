/*
 * Retrofit declarations for reading and updating the account profile; each takes the Authorization
 * header value exactly as the caller passes it and returns an RxJava 1 Observable.
 */
package com.dorveria.transduck.client.api;

import com.dorveria.transduck.client.model.AccountInfo;
import com.dorveria.transduck.client.model.ApiResult;
import com.dorveria.transduck.client.model.ProfileUpdateRequest;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PUT;

import rx.Observable;

public interface AccountApi {

    @GET("account/profile")
    Observable<AccountInfo> getProfile(@Header("Authorization") String authorization);

    /**
     * The request object is sent as the body through whatever converter the Retrofit instance was
     * built with.
     */
    @PUT("account/profile")
    Observable<ApiResult> updateProfile(@Header("Authorization") String authorization, @Body ProfileUpdateRequest request);
}
