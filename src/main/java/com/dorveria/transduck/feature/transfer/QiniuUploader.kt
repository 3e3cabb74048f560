/*
 * Offers the entry points for uploading bytes or files to Qiniu. Each upload first fetches a
 * QiniuConfig for the bucket through QiniuApi on the io scheduler. It then flatMaps into a
 * QiniuUploadBytes or QiniuUploadFile step, which performs the put. Those steps share
 * uploadManager and dispatchResult, so a finished upload ends in either one ResourceInfo followed
 * by completion, or one error.
 */
package com.dorveria.transduck.feature.transfer

import com.qiniu.android.common.FixedZone
import com.qiniu.android.http.ResponseInfo
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UpProgressHandler
import com.qiniu.android.storage.UploadManager
import com.dorveria.transduck.client.RetrofitClient
import com.dorveria.transduck.client.api.QiniuApi
import com.dorveria.transduck.client.model.QiniuConfig
import com.dorveria.transduck.feature.download.ResourceInfo
import org.json.JSONObject
import rx.Observable
import rx.Subscriber
import rx.schedulers.Schedulers
import java.io.File

object QiniuUploader {
    /**
     * If this fetch fails, the error passes through flatMap and no upload starts.
     */
    private fun retrieveQiniuConfig(bucket: String?): Observable<QiniuConfig> {
        return RetrofitClient.getInstance()
            .createService(QiniuApi::class.java)
            .getQiniuConfig(null, bucket)
            .subscribeOn(Schedulers.io())
    }

    /**
     * The setting transduck.qiniuUpHost ("host:port", a system property) names the up host to
     * upload to; without it the SDK uploads to Qiniu's own hosts.
     */
    internal fun uploadManager(): UploadManager {
        // Every call builds a new UploadManager, so each upload gets its own manager.
        val host = System.getProperty("transduck.qiniuUpHost") ?: return UploadManager()
        return UploadManager(Configuration.Builder().zone(FixedZone(arrayOf(host))).build())
    }

    /**
     * Results are dropped once the subscriber has unsubscribed, so a late SDK callback after
     * cancellation emits nothing. On success it emits exactly one ResourceInfo carrying the key,
     * the response JSON and the config hash.
     */
    internal fun dispatchResult(subscriber: Subscriber<in ResourceInfo>, key: String?, info: ResponseInfo, json: JSONObject?, qiniuHash: String?) {
        if (subscriber.isUnsubscribed) {
            return
        }
        if (info.isOK) { // 仅当数据上传成功后才通知客户端。
            subscriber.onNext(ResourceInfo(key, json, qiniuHash))
            subscriber.onCompleted()
        } else { // 上传失败则回调错误。
            // The SDK error text is appended, so the cause reaches the subscriber as an
            // IllegalStateException.
            subscriber.onError(IllegalStateException("文件上传失败：" + info.error))
        }
    }

    @Suppress("unused")
    fun uploadBytes(bucket: String?, data: ByteArray, key: String?, handler: UpProgressHandler?): Observable<ResourceInfo> {
        return retrieveQiniuConfig(bucket)
                .flatMap(QiniuUploadBytes(handler,
                        data, key))
    }

    @Suppress("unused")
    fun uploadFile(bucket: String?, file: File, key: String?, handler: UpProgressHandler?): Observable<ResourceInfo> {
        return retrieveQiniuConfig(bucket)
                .flatMap(QiniuUploadFile(handler,
                        file, key))
    }

    @Suppress("unused")
    fun uploadFilePath(bucket: String?, filePath: String, key: String?, handler: UpProgressHandler?): Observable<ResourceInfo> {
        // Only wraps the path in a File; no existence check is made before the config fetch and
        // upload.
        return uploadFile(bucket, File(filePath), key, handler)
    }

}
