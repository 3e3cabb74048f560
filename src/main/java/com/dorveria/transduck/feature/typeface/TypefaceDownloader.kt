/*
 * Downloads one typeface file at a time per alias into its temp path. It posts TrackingEvent
 * start, loading, error and completed messages on RxBus. On completion it copies the file to its
 * final path. The downloadProgress map is the shared state: an alias has an entry from addPending
 * until the stream terminates. isDownloading and getProgress read that entry.
 */
package com.dorveria.transduck.feature.typeface

import com.dorveria.transduck.common.Logger
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.feature.preview.event.TrackingEvent
import com.dorveria.transduck.feature.cache.FileUtils
import com.dorveria.transduck.feature.transfer.FileDownloader
import java.io.File
import java.util.concurrent.TimeUnit
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0

object TypefaceDownloader {

  /**
   * This is null until the first download. Each key is an alias in flight, and its value is the
   * last percent, 0 at start.
   */
  private var downloadProgress: HashMap<String, Int>? = null

  fun download(typefaceAlias: String): Subscription? {
    // A second call for an alias already in flight returns null and starts nothing.
    if (!addPending(typefaceAlias)) {
      return null
    }

    RxBus.post(TrackingEvent("start", typefaceAlias))

    val downloadUrl = TypefaceConfig.getDownloadUrl(typefaceAlias)
    val tempPath = TypefaceConfig.getTempPath(typefaceAlias)

    // sample passes on only the latest progress item per 500 ms. observeOn moves the callbacks,
    // including the copy in finishDownload, to the main thread.
    return FileDownloader.download(downloadUrl, tempPath)
      // 平滑进度
      .sample(500L, TimeUnit.MILLISECONDS)
      .observeOn(AndroidSchedulers.mainThread())
      .doOnError { throwable: Throwable ->
        RxBus.post(TrackingEvent("error", typefaceAlias, throwable.message))
      }
      .doOnCompleted(Action0 {
        // This runs before the doOnTerminate below, so the alias still counts as downloading while
        // the file is copied.
        finishDownload(typefaceAlias)
      })
      .doOnTerminate(Action0 {
        // This runs after both error and completion, letting a later download call for this alias
        // proceed.
        downloadProgress?.remove(typefaceAlias)
      })
      .subscribe({
        // Example: 2,500,000 of 10,000,000 bytes gives 25.0, which becomes 25.
        val percent = (it.fileSizeDownloaded.toFloat() / it.fileSize.toFloat() * 100).toInt()
        downloadProgress?.put(typefaceAlias, percent)
        RxBus.post(TrackingEvent("loading", typefaceAlias))
      }, {
        IgnoreThrowableAction()
      })
  }

  /**
   * The map is created lazily. This returns true and records 0 only when the alias has no entry
   * yet.
   */
  private fun addPending(typefaceAlias: String): Boolean {
    if (downloadProgress == null) {
      downloadProgress = HashMap()
    }
    if (!downloadProgress!!.containsKey(typefaceAlias)) {
      downloadProgress!!.put(typefaceAlias, 0)
      return true
    }
    return false
  }

  private fun finishDownload(typefaceAlias: String) {
    val tempPath = TypefaceConfig.getTempPath(typefaceAlias)

    val file = File(tempPath)
    // Success needs the temp file to exist and copyFile to return exactly the final path.
    // Otherwise an error event is posted and the temp file is left in place.
    if (file.exists()) {
      val realPath = TypefaceConfig.getFilePath(typefaceAlias)
      val fileRealPath = FileUtils.copyFile(tempPath, realPath)
      if (fileRealPath == realPath) {
        // A failed delete is only logged. The final file is already in place, so completed is
        // still posted.
        if (!file.delete()) {
          Logger.log("TypefaceDownloader", "Error: typeface file deleted failed")
        }
        RxBus.post(TrackingEvent("completed", typefaceAlias))
      } else {
        // Copy 文件失败
        RxBus.post(
          TrackingEvent("error", typefaceAlias, "Error: copy typeface file failed")
        )
      }
    } else {
      // 文件不存在
      RxBus.post(
        TrackingEvent("error", typefaceAlias, "Error: typeface is not exist")
      )
    }
  }

  fun isDownloading(typefaceAlias: String): Boolean {
    downloadProgress?.let {
      if (it.containsKey(typefaceAlias)) {
        return true
      }
    }
    return false
  }

  fun getProgress(typefaceAlias: String): Int {
    downloadProgress?.let {
      // An alias with no entry, or any alias before the first download, reads as 0.
      return it[typefaceAlias] ?: 0
    }
    return 0
  }
}
