/*
 * Forwards each request down the OkHttp chain unchanged and returns its response as is, so adding
 * it to a client alters no traffic.
 */
package com.dorveria.transduck.feature.network.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public final class PassThroughInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
