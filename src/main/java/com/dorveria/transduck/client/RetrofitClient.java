/*
 * Holds one process-wide Retrofit from which service interfaces are created. setRetrofit must be
 * called first: until then setBaseUrl does nothing, and createService and withHeaders need the
 * field already set. setBaseUrl replaces the stored instance, while withHeaders builds a separate
 * Retrofit with a header-adding OkHttp client and leaves the stored one unchanged.
 */
package com.dorveria.transduck.client;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;

/* 网络请求客户端
 *
 * 单例模式
 *
 * */
public final class RetrofitClient {

    private Retrofit retrofit;

    /* 单例对象 */
    public static RetrofitClient getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private RetrofitClient() {

    }

    /**
     * 保存传入 Retrofit 的副本
     * @param retrofit Retrofit
     */
    public void setRetrofit(Retrofit retrofit) {
        if (retrofit != null) {
            // A null argument keeps whatever instance was stored before.
            this.retrofit = retrofit.newBuilder().build();
        }
    }

    /**
     * @param baseUrl 域名
     */
    public void setBaseUrl(String baseUrl) {
        if (retrofit != null) {
            // Services created earlier keep the old base URL; only later createService calls use
            // the new one.
            retrofit = retrofit.newBuilder().baseUrl(baseUrl).build();
        }
    }

    public <T> T createService(Class<T> service) {
        return retrofit.create(service);
    }

    /* 返回一个会给每个请求添加指定请求头的 Retrofit */
    public Retrofit withHeaders(Map<String, String> headers) {
        Call.Factory callFactory = retrofit.callFactory();
        // Headers are added only when the call factory is an OkHttpClient; otherwise the stored
        // Retrofit is returned without them.
        if (callFactory instanceof OkHttpClient) {
            OkHttpClient okHttpClient = (OkHttpClient) callFactory;
            okHttpClient = okHttpClient.newBuilder().addInterceptor(new HeaderInterceptor(headers)).build();
            return retrofit.newBuilder().client(okHttpClient).build();
        } else {
            return retrofit;
        }
    }

    private static final class SingletonHolder {

        private static final RetrofitClient INSTANCE = new RetrofitClient();
    }

    private static final class HeaderInterceptor implements Interceptor {

        /**
         * Kept by reference and read on every request, so later changes the caller makes to this
         * map affect the headers sent.
         */
        private final Map<String, String> headers;

        public HeaderInterceptor(Map<String, String> headers) {
            this.headers = headers;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request.Builder builder = chain.request().newBuilder();
            if (headers != null) {
                for (String key : headers.keySet()) {
                    if (!TextUtils.isEmpty(key)) {
                        String value = headers.get(key);
                        if (value != null) {
                            // header replaces any value already set under that name, so an
                            // Authorization entry here overrides one already on the request; empty
                            // keys and null values are skipped.
                            builder.header(key, value);
                        }
                    }
                }
            }
            return chain.proceed(builder.build());
        }
    }
}
