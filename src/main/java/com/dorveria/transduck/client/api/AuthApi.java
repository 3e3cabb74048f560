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

import rx.f_2;

public interface AuthApi {

    /**
     * Exchanges the request body for an access token; the caller supplies the Authorization value
     * as is.
     */
    @POST("oauth/jwt")
    f_2<AccessToken> loginWithJwt(@Header("Authorization") String authorization, @Body JwtRequest request);

    @POST("mobile/verification")
    f_2<VerificationResponse> verifyMobile(@Header("Authorization") String authorization, @Body LoginCodeRequest request);

    @POST("weixin/bind")
    f_2<ApiResult> bindWeixin(@Header("Authorization") String authorization, @Body WeixinBindRequest request);

    /**
     * Wrapped in Response so the caller can read the HTTP status and headers, unlike the other
     * calls in this interface.
     */
    @GET("weixin/access_token")
    f_2<Response<WeixinAccessToken>> getWeixinAccessToken(@Header("Authorization") String authorization, @Query("code") String code);
}
