/*
 * Builds one shared Retrofit, copied from the app's base Retrofit but running on
 * HttpClientHolder's client, adding Gson conversion and RxJava Observable call adapters; create
 * turns an interface such as IflyrecApi into a usable service.
 */
package com.dorveria.transduck.feature.network.config2;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import com.dorveria.transduck.feature.network.client.RetrofitProvider;

public final class RetrofitHolder {

    private final Retrofit retrofit;

    private RetrofitHolder() {
        Retrofit originalRetrofit = RetrofitProvider.getInstance()
                .getRetrofit();

        // newBuilder copies the base Retrofit, so the base instance keeps its own client while
        // this copy gets the tuned one.
        retrofit = originalRetrofit.newBuilder()
                .client(HttpClientHolder.getInstance().getClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();

    }

    public static RetrofitHolder getInstance() {
        return SingletonHolder.instance;
    }

    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }

    /**
     * The JVM builds the instance on the first getInstance call, once and thread-safely, under
     * class initialization rules.
     */
    private static final class SingletonHolder {

        private static final RetrofitHolder instance = new RetrofitHolder();

    }

}
