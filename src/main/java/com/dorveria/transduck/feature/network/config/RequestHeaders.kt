/*
 * A singleton that ApiManager.init fills once and the request interceptor reads on each call. Both
 * getters return a new map, so callers never change the stored headers.
 */
package com.dorveria.transduck.feature.network.config

import android.content.Context
import com.dorveria.transduck.common.time.DeviceIdProvider
import com.dorveria.transduck.feature.account.session.UserSession

/**
 * The headers every backend request carries: the fixed ones (device, app version, platform), and
 * with getHeaders also the signed-in user's Authorization.
 */
class RequestHeaders private constructor() {

    /**
     * Insertion order is kept: Device-Id, then App-Version, then Platform. The map stays empty
     * until init runs.
     */
    private val fixedHeaders = LinkedHashMap<String, String>()

    fun init(context: Context) {
        fixedHeaders["Device-Id"] = DeviceIdProvider.getDeviceId(context)
        // A null versionName sends an empty header value.
        fixedHeaders["App-Version"] = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        fixedHeaders["Platform"] = "android"
    }

    fun getFixedHeaders(): Map<String, String> = LinkedHashMap(fixedHeaders)

    fun getHeaders(): Map<String, String> {
        val headers = LinkedHashMap(fixedHeaders)
        // The header is added only when the session gives a non-null value, and only to the copy,
        // so the fixed map never holds it.
        UserSession.getInstance().getAuthorization()?.let { headers["Authorization"] = it }
        return headers
    }

    companion object {
        private val INSTANCE = RequestHeaders()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
