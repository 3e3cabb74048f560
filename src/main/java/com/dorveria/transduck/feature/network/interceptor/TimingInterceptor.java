package com.dorveria.transduck.feature.network.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class TimingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();
        System.nanoTime();
        // The request is forwarded unchanged and the response is returned as is.
        Response response = chain.proceed(request);
        return response;
    }
}
