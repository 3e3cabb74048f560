/*
 * Builds signed requests for uploading an audio file and for querying an order, and sends them
 * through the IflyrecApi Retrofit interface on the io scheduler. Each public method fills a
 * parameter map, signs it with buildSignature, and passes both map and signature to the call. The
 * signature therefore covers exactly the parameters that are sent.
 */
package com.dorveria.transduck.feature.network.config2

import android.net.Uri
import com.dorveria.transduck.feature.order.model.OrderResponse
import com.dorveria.transduck.feature.network.data.UploadResponse
import com.dorveria.transduck.feature.network.api.IflyrecApi
import com.dorveria.transduck.feature.order.parse.RequestSigner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import kotlin.collections.sorted
import okhttp3.RequestBody
import rx.Observable
import rx.schedulers.Schedulers

object XunfeiApiClient {
    /**
     * 签名的 accessKeySecret
     */
    private const val ACCESS_KEY_SECRET = "YOUR_ACCESS_KEY_SECRET"

    /**
     * accessKeyId
     */
    private const val ACCESS_KEY_ID = "YOUR_ACCESS_KEY_ID"

    /**
     * 上传文件
     */
    fun uploadFile(file: File, fileDuration: Long): Observable<UploadResponse> {
        val param = HashMap<String, Any>()

        param["accessKeyId"] = ACCESS_KEY_ID
        // The Z pattern writes a numeric zone offset such as +0800. Locale.US keeps the digits
        // ASCII whatever the device's language.
        param["dateTime"] = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(Date())
        param["duration"] = fileDuration
        param["fileName"] = file.name
        param["fileSize"] = file.length()
        param["language"] = "cn"
        // Using nanoTime as the random value makes the signed string differ between calls made in
        // the same second.
        param["signatureRandom"] = System.nanoTime()

        val signature = buildSignature(param)
        // The file is sent as the raw body with no media type.
        val requestBody = RequestBody.create(null, file)

        return RetrofitHolder.getInstance()
                .create(IflyrecApi::class.java)
                .upload(param, signature, requestBody)
                .subscribeOn(Schedulers.io())
    }

    /**
     * 查询订单结果
     */
    fun getOrder(orderId: String): Observable<OrderResponse> {
        val param = HashMap<String, Any>()

        param["accessKeyId"] = ACCESS_KEY_ID
        param["dateTime"] = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(Date())
        param["orderId"] = orderId
        param["signatureRandom"] = System.nanoTime()

        val signature = buildSignature(param)

        return RetrofitHolder.getInstance()
                .create(IflyrecApi::class.java)
                .getResult(param, signature)
                .subscribeOn(Schedulers.io())
    }


    /**
     * 生成签名
     *
     * @param queryMap 请求中的参数
     */
    private fun buildSignature(queryMap: HashMap<String, Any>): String {
        val stringBuilder = StringBuilder()
        // Sorting the keys gives the same string for the same parameters whatever the HashMap
        // order is. For example, orderId "a b" and accessKeyId "k" produce
        // "accessKeyId=k&orderId=a%20b&".
        queryMap.keys.sorted().forEach { stringBuilder.append(it).append("=").append(Uri.encode(queryMap[it].toString())).append("&") }
        // This drops the final "&". An empty map would make the end index -1 and throw an
        // exception, but both callers add at least four keys.
        val rawSignature = stringBuilder.substring(0, stringBuilder.length - 1)
        // The joined string and the secret go to RequestSigner.signHmacSha1, which returns the
        // value sent as the signature.
        return RequestSigner.signHmacSha1(rawSignature, ACCESS_KEY_SECRET)
    }
}
