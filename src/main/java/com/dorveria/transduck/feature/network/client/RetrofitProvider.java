/*
 * Builds one Retrofit instance on the fixed base URL, backed by the client from
 * OkHttpClientProvider, so calls made through it go through that client's interceptor and
 * verifier.
 */
package com.dorveria.transduck.feature.network.client;

import retrofit2.Retrofit;

/**
 * provide singleton instance of Retrofit
 */

public final class RetrofitProvider {

    private final Retrofit retrofit = new Retrofit.Builder()
            .baseUrl("https://api.service.example/")
            .client(OkHttpClientProvider.getInstance().getClient())
            .build();

    private RetrofitProvider() {
    }

    public static RetrofitProvider getInstance() {
        return Holder.instance;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    /**
     * The JVM initializes Holder only on the first getInstance call.
     */
    private static final class Holder {
        private static final RetrofitProvider instance = new RetrofitProvider();
    }
}
