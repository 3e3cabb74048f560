/*
 * Derives one OkHttpClient from the shared provider's client, adding a 10-second connect timeout
 * and a 60-second read timeout. It is built once, on first access to the object, and instance
 * returns that same client each time.
 */
package com.dorveria.transduck.feature.transfer

import com.dorveria.transduck.feature.network.client.OkHttpClientProvider
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

internal object OkHttpClientHolder {
    private val client = OkHttpClientProvider.getInstance().client
        .newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)   // 连接超时
        .readTimeout(60, TimeUnit.SECONDS)      // 读数据超时
        .build()

    val instance: OkHttpClient
        get() = client
}
