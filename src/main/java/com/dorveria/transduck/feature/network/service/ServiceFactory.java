/*
 * Creates Retrofit service proxies from a copy of the shared Retrofit instance whose client is
 * swapped for the one from ServiceOkHttpClientProvider; the base URL and other settings carry over
 * from RetrofitProvider.
 */
package com.dorveria.transduck.feature.network.service;

import com.dorveria.transduck.feature.network.client.RetrofitProvider;

import retrofit2.Retrofit;

/**
 * factory to create Retrofit Service
 */
public final class ServiceFactory {

    private final Retrofit retrofit = RetrofitProvider.getInstance().getRetrofit().newBuilder()
            .client(ServiceOkHttpClientProvider.getInstance().getClient())
            .build();

    private ServiceFactory() {
    }

    public static ServiceFactory getInstance() {
        return Holder.instance;
    }

    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }

    private static final class Holder {
        private static final ServiceFactory instance = new ServiceFactory();
    }

}
