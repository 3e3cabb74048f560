/*
 * Builds one Retrofit from the shared provider's instance, swapping in OkHttpClientHolder's client
 * with its longer timeouts and adding the RxJava call adapter; createService builds API interfaces
 * from it, as DownloadOnSubscribe does.
 */
package com.dorveria.transduck.feature.transfer

import com.dorveria.transduck.feature.network.client.RetrofitProvider
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory

internal object RetrofitHolder {
    private val retrofit = RetrofitProvider.getInstance().retrofit
            .newBuilder()
            .client(OkHttpClientHolder.instance)
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .build()

    fun <T> createService(service: Class<T>): T {
        return retrofit.create(service)
    }
}
