/*
 * Checks a URL and destination path, then returns an Observable that downloads on the io scheduler
 * and reports byte-level progress. download wraps DownloadOnSubscribe, whose subscriber receives a
 * DownloadInfo from writeResponseToFile each time a buffer is copied to disk. writeResponseToFile
 * returns false instead of throwing, which leaves the caller to turn the failure into an error.
 */
package com.dorveria.transduck.feature.transfer

import com.dorveria.transduck.common.Logger
import com.dorveria.transduck.feature.cache.FileUtils
import okhttp3.ResponseBody
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object FileDownloader {
    private val TAG = FileDownloader::class.java.simpleName

    /**
     * Returns true only when the whole body was copied and flushed; a null body or any IOException
     * gives false. Streams are closed in finally on every path. FileOutputStream opens without
     * append, so an existing file is overwritten.
     */
    internal fun writeResponseToFile(body: ResponseBody?, path: String,
                                     listener: rx.Subscriber<in DownloadInfo>?): Boolean {
        if (body != null) {
            val file = File(path)
            var ins: InputStream? = null
            var os: OutputStream? = null
            try {
                ins = body.byteStream()
                os = FileOutputStream(file)

                // contentLength is -1 when the server sends no length, and then every emitted
                // fileSize is -1.
                val totalBytes = body.contentLength()
                var downloadedBytes = 0
                val buffer = ByteArray(4096) //4K
                var numBytesRead: Int
                while (ins.read(buffer).also { numBytesRead = it } != -1) {
                    os.write(buffer, 0, numBytesRead)
                    downloadedBytes += numBytesRead
                    // One event per read: if each read fills the buffer, a 10000-byte body gives
                    // 4096, 8192, then 10000 downloaded bytes.
                    listener?.onNext(DownloadInfo(path, totalBytes, downloadedBytes))
                }
                os.flush()
                return true
            } catch (e: FileNotFoundException) {
                Logger.log(TAG, e.localizedMessage)
            } catch (e: IOException) {
                Logger.log(TAG, e.localizedMessage)
            } finally {
                closeQuietly(ins, os)
            }
        }
        return false
    }

    private fun closeQuietly(ins: InputStream?, os: OutputStream?) {
        if (ins != null) {
            try {
                ins.close()
            } catch (e: IOException) {
                Logger.log(TAG, e.localizedMessage)
            }
        }
        if (os != null) {
            try {
                os.close()
            } catch (e: IOException) {
                Logger.log(TAG, e.localizedMessage)
            }
        }
    }

     data class DownloadInfo(val filePath: String, val fileSize: Long, val fileSizeDownloaded: Int)

    /**
     * Short-circuits, so FileUtils.ensureFile runs only when both strings are non-null and
     * non-empty, and its result must also be true.
     */
    private fun isValidPaths(url: String?, filePath: String?): Boolean {
        return !(url.isNullOrEmpty() || filePath.isNullOrEmpty()) &&
                FileUtils.ensureFile(filePath,true)
    }

    fun download(url: String?, filePath: String?): rx.Observable<DownloadInfo> {
        return if (!isValidPaths(url, filePath)) {
            // Fails at subscription time without any network request.
            rx.Observable.error(IllegalStateException("文件创建失败"))
        } else rx.Observable.create(DownloadOnSubscribe(url, filePath)).subscribeOn(rx.schedulers.Schedulers.io())
    }
}
