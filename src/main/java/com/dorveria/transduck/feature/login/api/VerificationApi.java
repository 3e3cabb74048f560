package com.dorveria.transduck.feature.login.api;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

import rx.Observable;

import com.dorveria.transduck.feature.login.model.Verification;

/**
 * 获取验证码
 */
public interface VerificationApi {

    /**
     * 可以在接口中直接取到验证码
     */
    @GET("https://api-test.example/panel/mobile/verifications")
    Observable<List<Verification>> getVerifications(@Header("Authorization") String authorization,
                                             @Query("mobile") String mobile);

}
