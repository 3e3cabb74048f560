package com.dorveria.transduck.feature.network.service;

import com.dorveria.transduck.feature.network.client.OkHttpClientProvider;

import okhttp3.OkHttpClient;

/**
 * build OkHttpClient from base client,
 * but don't use addInterceptor(),
 * because we have added some interceptors in base client
 */

public final class ServiceOkHttpClientProvider {

    /**
     * newBuilder() starts from the base client's configuration, so its interceptors are inherited.
     * Adding them again here would make each one run twice per request.
     */
    private final OkHttpClient client = OkHttpClientProvider.getInstance().getClient()
            .newBuilder().build();

    private ServiceOkHttpClientProvider() {
    }

    public static ServiceOkHttpClientProvider getInstance() {
        return Holder.instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    private static final class Holder {
        private static final ServiceOkHttpClientProvider instance = new ServiceOkHttpClientProvider();
    }

}
