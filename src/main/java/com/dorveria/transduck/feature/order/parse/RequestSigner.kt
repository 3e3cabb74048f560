/*
 * Computes an HMAC-SHA1 signature of a string, keyed by the UTF-8 bytes of a secret, and returns
 * it as Base64.
 */
package com.dorveria.transduck.feature.order.parse

import android.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object RequestSigner {
    fun signHmacSha1(paramString: String, accessKeySecret: String): String {
        val hmac: Mac = Mac.getInstance("HmacSHA1")
        val keySpec = SecretKeySpec(accessKeySecret.toByteArray(Charsets.UTF_8), "UTF-8")
        hmac.init(keySpec)
        val signature = hmac.doFinal(paramString.toByteArray(Charsets.UTF_8))
        // NO_WRAP keeps the Base64 output on one line with no trailing newline.
        return Base64.encodeToString(signature, Base64.NO_WRAP)
    }
}
