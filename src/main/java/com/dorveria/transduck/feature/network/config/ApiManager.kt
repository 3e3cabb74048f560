/*
 * Builds the app's one Retrofit instance. Init must run before RetrofitClient is used: it fills
 * RequestHeaders, settles the base URL, and then builds Retrofit with Gson conversion and RxJava
 * call adapters. Retrofit runs over a derived copy of the shared OkHttp client that adds the
 * request headers.
 */
package com.dorveria.transduck.feature.network.config

import android.content.Context
import com.dorveria.transduck.client.RetrofitClient
import com.dorveria.transduck.common.constants.AppConstants
import com.dorveria.transduck.feature.network.client.OkHttpClientProvider
import com.dorveria.transduck.feature.network.interceptor.HeaderInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Configures RetrofitClient for the backend at AppConstants.baseUrl. Where that is empty the
 * setting transduck.baseUrl (a system property) names the backend.
 */
class ApiManager private constructor() {

    fun init(context: Context) {
        // Headers are filled first because the interceptor reads them.
        RequestHeaders.getInstance().init(context)
        // Only an empty value is replaced, so a base URL set before init wins; without the
        // property, localhost is used.
        if (AppConstants.baseUrl.isEmpty()) {
            AppConstants.baseUrl = System.getProperty("transduck.baseUrl", "http://localhost/")
        }
        val client = OkHttpClientProvider.getInstance().client.newBuilder()
                .addInterceptor { chain -> HeaderInterceptor(RequestHeaders.getInstance().getHeaders()).intercept(chain) }
                .build()
        // Calling init again replaces the Retrofit instance.
        RetrofitClient.getInstance().setRetrofit(Retrofit.Builder()
                .baseUrl(AppConstants.baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build())
    }

    companion object {
        private val INSTANCE = ApiManager()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
