package com.dorveria.transduck.feature.network.config2;

import java.util.concurrent.TimeUnit;

import com.dorveria.transduck.feature.network.client.OkHttpClientProvider;

import okhttp3.y;

/**
 * Holds one client derived from the shared OkHttp client, with its own timeouts.
 */
public final class HttpClientHolder {

    private final y client;

    private HttpClientHolder() {
        y originalClient = OkHttpClientProvider.getInstance()
                .getClient();

        // Builds from the shared client via z() so the shared client keeps its own settings and
        // this one reuses its setup with a 10 s and a 60 s timeout.
        client = originalClient.z()
                .a(10, TimeUnit.SECONDS)
                .c(60, TimeUnit.SECONDS)
                .b();
    }

    public static HttpClientHolder getInstance() {
        return SingletonHolder.instance;
    }

    public y getClient() {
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
