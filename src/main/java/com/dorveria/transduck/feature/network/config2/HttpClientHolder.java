package com.dorveria.transduck.feature.network.config2;

import java.util.concurrent.TimeUnit;

import com.dorveria.transduck.feature.network.client.OkHttpClientProvider;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Holds one client derived from the shared OkHttp client, with its own timeouts.
 */
public final class HttpClientHolder {

    private final OkHttpClient client;

    private HttpClientHolder() {
        OkHttpClient originalClient = OkHttpClientProvider.getInstance()
                .getClient();

        // The setting transduck.xunfeiUrl, when present, sends every request to its scheme, host
        // and port instead of the absolute Xunfei URLs IflyrecApi names (e.g. to a stand-in).
        final HttpUrl xunfeiUrl = HttpUrl.parse(System.getProperty("transduck.xunfeiUrl", ""));
        // Builds from the shared client via newBuilder() so the shared client keeps its own
        // settings and this one reuses its setup with a 10 s and a 60 s timeout.
        client = originalClient.newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(chain -> chain.proceed(xunfeiUrl == null ? chain.request() : chain.request().newBuilder()
                        .url(chain.request().url().newBuilder().scheme(xunfeiUrl.scheme()).host(xunfeiUrl.host())
                                .port(xunfeiUrl.port()).build()).build()))
                .build();
    }

    public static HttpClientHolder getInstance() {
        return SingletonHolder.instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    /**
     * Lazy holder: the instance is created on first getInstance() call, and class initialisation
     * makes that creation happen once across threads.
     */
    private static final class SingletonHolder {

        private static final HttpClientHolder instance = new HttpClientHolder();

    }

}
