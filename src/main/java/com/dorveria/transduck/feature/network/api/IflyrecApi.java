package com.dorveria.transduck.feature.network.api;

import com.dorveria.transduck.feature.order.model.OrderResponse;
import com.dorveria.transduck.feature.network.data.UploadResponse;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

import rx.Observable;

/**
 * 科大讯飞接口
 * <p><b>非 App 端请求</b></p>
 */
public interface IflyrecApi {

    /**
     * 上传文件至科大讯飞进行转写
     */
    @POST("https://api.iflyrec.com/v2/upload")
    Observable<UploadResponse> upload(@QueryMap Map<String, Object> params,
                               @Header("signature") String signature,
                               @Body RequestBody file);

    /**
     * 查询订单转写结果是否完成
     */
    @GET("https://api.iflyrec.com/v2/getResult")
    Observable<OrderResponse> getResult(@QueryMap Map<String, Object> params,
                               @Header("signature") String signature);

}
