/*
 * Downloads a file when an Observable is subscribed, emitting progress and then either completion
 * or one error. call runs doDownload, which gets a FileDownloadService from RetrofitHolder and
 * executes the request synchronously on the subscribing thread. It then hands the body and the
 * subscriber to FileDownloader.writeResponseToFile, so progress events are emitted as bytes reach
 * disk.
 */
package com.dorveria.transduck.feature.transfer

import com.dorveria.transduck.feature.transfer.FileDownloader.DownloadInfo
import com.dorveria.transduck.feature.network.service.FileDownloadService
import retrofit2.HttpException
import java.io.IOException

internal class DownloadOnSubscribe(
    private val url: String?,
    private val path: String?
) : rx.Observable.OnSubscribe<DownloadInfo> {

    override fun call(subscriber: rx.Subscriber<in DownloadInfo>) {
        doDownload(subscriber)
    }

    private fun doDownload(subscriber: rx.Subscriber<in DownloadInfo>) {
        try {
            val service = RetrofitHolder.createService(
                FileDownloadService::class.java
            )
            // url!! throws NullPointerException on null, which the IOException catch below does
            // not handle; FileDownloader.download only creates this class after checking that url
            // and path are non-empty.
            val response = service.downloadFile(url!!).execute()
            if (response.isSuccessful) {
                val body = response.body()
                if (FileDownloader.writeResponseToFile(body, path!!, subscriber)) {
                    subscriber.onCompleted()
                } else {
                    subscriber.onError(IllegalStateException("文件下载失败"))
                }
            } else {
                // A non-2xx status becomes an HttpException holding the response, so subscribers
                // can read the status code.
                subscriber.onError(HttpException(response))
            }
        } catch (e: IOException) {
            // Only failures from execute reach this catch, because writeResponseToFile handles its
            // own IOExceptions and reports them by returning false.
            subscriber.onError(IllegalStateException("文件下载失败 " + e.localizedMessage))
        }
    }
}
