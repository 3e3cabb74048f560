/*
 * Acts as a flatMap step that turns a fetched QiniuConfig into an Observable uploading an
 * in-memory byte array under the given key. On subscription it calls put with the config token.
 * The SDK completion callback hands the result to QiniuUploader.dispatchResult together with
 * config.hash, and the progress handler is passed through UploadOptions.
 */
package com.dorveria.transduck.feature.transfer

import com.qiniu.android.storage.UpCompletionHandler
import com.qiniu.android.storage.UpProgressHandler
import com.qiniu.android.storage.UploadOptions
import com.dorveria.transduck.client.model.QiniuConfig
import com.dorveria.transduck.feature.download.ResourceInfo
import rx.Observable
import rx.functions.Func1
import rx.schedulers.Schedulers

internal class QiniuUploadBytes(
        private val handler: UpProgressHandler?,
        private val data: ByteArray?,
        private val key: String?)
    : Func1<QiniuConfig, Observable<ResourceInfo>> {
    override fun call(config: QiniuConfig): Observable<ResourceInfo> {
        return buildUploadObservable(config)
    }

    private fun buildUploadObservable(config: QiniuConfig): Observable<ResourceInfo> {
        return Observable.create(Observable.OnSubscribe<ResourceInfo> { subscriber ->
            val completionHandler = UpCompletionHandler { k, info, v ->
                QiniuUploader.dispatchResult(subscriber, k, info, v, config.hash)
            }
            // put only issues the upload; the Observable terminates later, when the SDK invokes
            // completionHandler, and the only option set is the progress handler.
            QiniuUploader.uploadManager().put(data, key, config.token, completionHandler,
                    UploadOptions(null, null, false,
                            handler, null))
        }).subscribeOn(Schedulers.io())
    }

}
