/*
 * Holds one OkHttpClient, built when the holder class is first loaded, that the Retrofit and
 * service providers reuse or derive from; it adds a pass-through network interceptor and a
 * hostname verifier.
 */
package com.dorveria.transduck.feature.network.client;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import com.dorveria.transduck.feature.network.interceptor.PassThroughInterceptor;

import okhttp3.OkHttpClient;

public final class OkHttpClientProvider {

    private final OkHttpClient client = new OkHttpClient.Builder()
            .addNetworkInterceptor(new PassThroughInterceptor())
            .hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // The platform default verifier is looked up on every check, so a default set
                    // later through HttpsURLConnection.setDefaultHostnameVerifier is used as well.
                    HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                    return hv.verify(hostname, session);
                }
            })
            .build();

    private OkHttpClientProvider() {
    }

    public static OkHttpClientProvider getInstance() {
        return Holder.instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    private static final class Holder {
        private static final OkHttpClientProvider instance = new OkHttpClientProvider();
    }

}
