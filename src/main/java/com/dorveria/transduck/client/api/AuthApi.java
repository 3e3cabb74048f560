/*
 * Retrofit declarations for sign-in, mobile verification and WeChat binding, each taking the
 * caller's Authorization header value and returning an RxJava 1 Observable.
 */
package com.dorveria.transduck.client.api;

import com.dorveria.transduck.client.model.AccessToken;
import com.dorveria.transduck.client.model.ApiResult;
import com.dorveria.transduck.client.model.JwtRequest;
import com.dorveria.transduck.client.model.LoginCodeRequest;
import com.dorveria.transduck.client.model.VerificationResponse;
import com.dorveria.transduck.client.model.WeixinAccessToken;
import com.dorveria.transduck.client.model.WeixinBindRequest;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface AuthApi {

    @POST("oauth/jwt")
    Observable<AccessToken> loginWithJwt(@Header("Authorization") String authorization, @Body JwtRequest request);

    @POST("mobile/verification")
    Observable<VerificationResponse> verifyMobile(@Header("Authorization") String authorization, @Body LoginCodeRequest request);

    @POST("weixin/bind")
    Observable<ApiResult> bindWeixin(@Header("Authorization") String authorization, @Body WeixinBindRequest request);

    /**
     * The result is wrapped in Response, so the caller gets the HTTP status and headers, and a
     * non-2xx reply arrives as a value instead of an error; the code is sent as the code query
     * parameter.
     */
    @GET("weixin/access_token")
    Observable<Response<WeixinAccessToken>> getWeixinAccessToken(@Header("Authorization") String authorization, @Query("code") String code);
}
