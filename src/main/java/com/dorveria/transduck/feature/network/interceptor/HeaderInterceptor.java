/*
 * Adds a fixed set of headers, given at construction, to every request passing through the OkHttp
 * chain, then forwards the rebuilt request.
 */
package com.dorveria.transduck.feature.network.interceptor;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class HeaderInterceptor implements Interceptor {

    private final Map<String, String> FIXED_HEADERS;

    public HeaderInterceptor(Map<String, String> fixedHeaders) {
        this.FIXED_HEADERS = fixedHeaders;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder newBuilder = chain.request().newBuilder();
        //add FIXED_HEADERS
        if (this.FIXED_HEADERS != null) {
            for (String key : FIXED_HEADERS.keySet()) {
                // Empty keys and null values are skipped; header() replaces any value the request
                // already has under that name instead of adding a second one.
                if (!TextUtils.isEmpty(key)) {
                    String value = FIXED_HEADERS.get(key);
                    if (value != null)
                        newBuilder.header(key, value);
                }
            }
        }

        return chain.proceed(newBuilder.build());
    }

}
