/*
 * Shows a progress dialog that loads a saved word dance record by id and then preloads its
 * background image, audio and typeface before opening PreviewFragment. onResume queries the
 * repository. On success, the background load and the audio chain start side by side, and the
 * audio chain starts the typeface chain once it completes. Each branch sets its own success flag
 * and calls toPreviewFragment, which opens the preview only after all four flags are set.
 * Downloaded audio and typeface files are copied from a cache or temp path to a lasting path, and
 * the new audio path is written to the database. Any failure logs the message and dismisses the
 * dialog without a preview.
 */
package com.dorveria.transduck.feature.preview.view.dialogfragment

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import com.nostra13.universalimageloader.core.ImageLoader
import com.dorveria.transduck.common.Logger
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.action.SafeAction1
import com.dorveria.transduck.common.view.dialogfragment.BaseProgressDialog
import com.dorveria.transduck.feature.account.error.ToastErrorHandler
import com.dorveria.transduck.feature.wordDance.WordDanceRepository2
import com.dorveria.transduck.feature.dance.model.WordDance
import com.dorveria.transduck.feature.transfer.FileDownloader
import com.dorveria.transduck.feature.cache.FileStorage
import com.dorveria.transduck.feature.cache.FileUtils
import com.dorveria.transduck.feature.preview.edit.BitmapLoader
import com.dorveria.transduck.feature.preview.view.fragment.PreviewFragment
import com.dorveria.transduck.feature.typeface.TypefaceConfig
import java.io.File
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.functions.Action0
import rx.functions.Action1

/**
 * 显示Progress Bar
 * 预加载资源（背景，音频，字体）
 * 加载成功之后显示PreviewFragment
 *
 * 用 newInstance() 构造
 */
class PreviewProgressDialog: BaseProgressDialog(), com.nostra13.universalimageloader.core.listener.ImageLoadingListener {

    /**
     * TAG is the log tag, ARG_WORK_ID the bundle key for the record id.
     */
    companion object {
        private const val TAG = "PreviewProgressDialog"
        private const val ARG_WORK_ID = "work_id"
        /**
         * Serves both as the workId fallback and as the filePath of the zero-size placeholder
         * DownloadInfo that the progress handlers skip.
         */
        private const val EMPTY_VALUE = ""

        @JvmStatic
        fun newInstance(workId: String): PreviewProgressDialog {
            // The id travels in the arguments bundle so that initData can read it back, including
            // after the fragment is recreated.
            return PreviewProgressDialog().apply {
                arguments = Bundle().apply {
                    putString(PreviewProgressDialog.ARG_WORK_ID, workId)
                }
            }
        }
    }

    /**
     * Set in initData. If the argument is missing, the empty fallback is what gets passed to the
     * repository query.
     */
    private lateinit var workId: String

    /**
     * Filled by the database query. Most loading methods dereference it with !!, so they must run
     * only after the query has succeeded.
     */
    private var wordDance: WordDance? = null


    /**
     * These four gates are all checked by toPreviewFragment. The first also keeps onResume from
     * querying again once the record has loaded.
     */
    private var isLoadDbModelSuccessfully = false
    private var isBackgroundLoadedSuccessfully = false
    private var isAudioLoadedSuccessfully = false
    private var isTypefaceLoadedSuccessfully = false

    override fun initData(bundle: Bundle?) {
        super.initData(bundle)
        workId = arguments?.getString(ARG_WORK_ID) ?: EMPTY_VALUE
    }

    /**
     * The query runs on each resume until a model arrives. The subscription is bound to the
     * fragment and registered so it can be cleaned up. A null model is treated as a missing id and
     * ends the dialog.
     */
    override fun onResume() {
        super.onResume()
        if (!isLoadDbModelSuccessfully) {
            val wordDanceObservable = getWordDanceObservable()
            val subscription = bindFragment(wordDanceObservable)
                    .doOnError(Action1<Throwable> {
                      handleOnError(it.message)
                    })
                    .subscribe(object: SafeAction1<WordDance>(){
                        override fun doAction(model: WordDance?) {
                            if (model == null) {
                                handleOnError("Error: query failed, id is not exist")
                                return
                            }
                            this@PreviewProgressDialog.wordDance = model
                            isLoadDbModelSuccessfully = true
                            loadResourceBeforePreview()
                        }
                    }, ToastErrorHandler(activity))
            addSubscription(subscription)
        }
    }

    /**
     * Without a context, an error observable is returned so that the failure reaches the same
     * doOnError path as a failed query.
     */
    private fun getWordDanceObservable(): Observable<WordDance> {
        val ctx = context
        return if (ctx != null) {
            WordDanceRepository2.loadWordDance(ctx, workId)
        }
        else {
            Observable.error(IllegalStateException("error: context == null"))
        }
    }

    /**
     * The background may finish later through the ImageLoadingListener callbacks, while the audio
     * and typeface load through their own Rx chains.
     */
    private fun loadResourceBeforePreview() {
        // load background & audio & typeface
        loadBackground()
        loadResource()
    }

    /**
     * A null, empty or already cached URL counts as done. If the bitmap is cached, the flag is set
     * at once, and toPreviewFragment waits for the audio and typeface flags.
     */
    private fun loadBackground() {
        val bgUrl = wordDance!!.backgroundPicPath
        val shouldLoadBackground = bgUrl != null && bgUrl.isNotEmpty() && (BitmapLoader.cachedBitmap(bgUrl) == null)
        if (shouldLoadBackground) {    // not cached yet, load it asynchronously
            loadBitmapAsync(bgUrl!!)
        }
        else {  // no background, or already cached
            isBackgroundLoadedSuccessfully = true
            toPreviewFragment()
        }
    }

    /**
     * This dialog is passed as the listener, so the result arrives in the onLoading* callbacks
     * below.
     */
    private fun loadBitmapAsync(bgUrl: String) {
        ImageLoader.getInstance().loadImage(bgUrl, BitmapLoader.defaultDisplayOptions(), this)
    }

    /**
     * Progress is sampled every 500 ms. On completion, local audio (flag already set) goes
     * straight to the typeface, and downloaded audio is first moved out of the cache.
     */
    private fun loadResource() {
        val audioDownloadObservable = getAudioDownloadInfoObservable()
        val subscription = audioDownloadObservable
                .sample(500, TimeUnit.MILLISECONDS)
                .let { bindFragment(it) }
                .doOnCompleted(Action0 {
                    if (isAudioLoadedSuccessfully) {
                        loadTypeface()
                    }
                    else {
                        moveAudioFile()
                    }
                }).doOnError(Action1<Throwable> {
                    handleOnError(it.message)
                }).subscribe(Action1 {
                    val downloadInfo = it
                    // An empty filePath marks the placeholder emitted for local audio, which has
                    // zero sizes. Skipping it avoids dividing by zero. For example, 250 of 1000
                    // bytes shows 25%.
                    if (downloadInfo.filePath.isNotEmpty()) {
                        val percent = (downloadInfo.fileSizeDownloaded.toFloat() / downloadInfo.fileSize.toFloat() * 100).toInt()
                        text_view_hint?.text = "载入音频($percent%)"
                    }
                }, Action1 {
                    ToastErrorHandler(activity)
                })
        addSubscription(subscription)
    }

    /**
     * Picks one of three cases: a local path needs no download, a URL is downloaded to the cache
     * path, and neither yields an error.
     */
    private fun getAudioDownloadInfoObservable(): Observable<FileDownloader.DownloadInfo> {
        val audioPath = wordDance!!.audioPath
        val audioUrl = wordDance!!.audioUrl
        return when {
            audioPath != null && audioPath.isNotEmpty() -> {   // 已有音频路径，不需要从网络下载
                // Setting the flag here makes doOnCompleted skip moveAudioFile and go straight to
                // loadTypeface.
                isAudioLoadedSuccessfully = true
                Observable.just(FileDownloader.DownloadInfo(EMPTY_VALUE, 0, 0))
            }
            audioUrl != null && audioUrl.isNotEmpty() -> {
                // url存在，从网络下载音频
                FileDownloader.download(audioUrl, getAudioCachePath())
                        .sample(500, TimeUnit.MILLISECONDS)
            }
            else -> {
                val errorString = "Error: audioUrl is empty"
                showLongToastOnDebug(errorString)
                Logger.log(TAG, errorString)
                Observable.error(IllegalStateException(errorString))
            }
        }
    }

    /**
     * The cache file name is keyed by the record id with an m4a extension, and moveAudioFile
     * rebuilds the same path.
     */
    private fun getAudioCachePath(): String {
        return FileStorage.cacheFilePath("audio", wordDance!!.id, "m4a")
    }

    /**
     * Success is detected by the copy returning the target path. A failed delete of the cache copy
     * is only logged. The new path goes to both the in-memory model and the database.
     */
    private fun moveAudioFile() {
        val cacheAudioPath = getAudioCachePath()
        val cacheAudioFile = File(cacheAudioPath)
        if (cacheAudioFile.exists()) {
            val externalDirAudioPath = FileStorage.externalFilePath("audio", wordDance!!.id, "m4a")
            val resultAudioPath = FileUtils.copyFile(cacheAudioPath, externalDirAudioPath)
            if (resultAudioPath == externalDirAudioPath) {
                if (!cacheAudioFile.delete()) {
                    Logger.log(TAG, "Error: audio file deleted failed")
                }
                wordDance?.audioPath = externalDirAudioPath
                updateAudioInfoToDB(externalDirAudioPath)
            }
            else {
                handleOnError("Error: audio File copy failed")
            }
        }
        else {
            handleOnError("Error: audio cache file is not exist")
        }
    }

    /**
     * The audio flag is set and the typeface load started only after the database update emits.
     */
    private fun updateAudioInfoToDB(audioPath: String) {
        if (context != null) {
            val observable = WordDanceRepository2.attachAudio(context!!, wordDance!!.id, audioPath)
            val subscription = bindFragment(observable)
                    .doOnError(Action1<Throwable> {
                        handleOnError(it.message)
                    }).subscribe(Action1 {
                        isAudioLoadedSuccessfully = true
                        loadTypeface()
                    }, Action1<Throwable> {
                        IgnoreThrowableAction()
                    })
            addSubscription(subscription)
        }
    }

    /**
     * Mirrors loadResource: an already downloaded typeface goes straight to the preview check, and
     * a fresh download is first moved from its temp path.
     */
    private fun loadTypeface() {
        val typefaceDownloadInfoObservable = getTypefaceDownloadInfoObservable()
        val subscription = typefaceDownloadInfoObservable
                .sample(500, TimeUnit.MILLISECONDS)
                .let { bindFragment(it) }
                .doOnCompleted(Action0 {
                    if (isTypefaceLoadedSuccessfully) {
                        toPreviewFragment()
                    }
                    else {
                        moveTypefaceFile()
                    }
                }).doOnError(Action1<Throwable> {
                    handleOnError(it.message)
                }).subscribe(Action1 {
                    val downloadInfo = it
                    if (downloadInfo.filePath.isNotEmpty()) {
                        val percent = (downloadInfo.fileSizeDownloaded.toFloat() / downloadInfo.fileSize.toFloat() * 100).toInt()
                        text_view_hint?.text = "载入字体($percent%)"
                    }
                }, Action1 {
                    ToastErrorHandler(activity)
                })
        addSubscription(subscription)
    }

    /**
     * When the typeface is not yet downloaded, the alias must be non-null, because the !! would
     * throw otherwise.
     */
    private fun getTypefaceDownloadInfoObservable(): Observable<FileDownloader.DownloadInfo> {
        val typefaceAlias = wordDance?.typefaceAlias
        return if (TypefaceConfig.isDownloaded(typefaceAlias)) {
            isTypefaceLoadedSuccessfully = true
            Observable.just(FileDownloader.DownloadInfo(EMPTY_VALUE, 0, 0))
        }
        else {
            val downloadUrl = TypefaceConfig.getDownloadUrl(typefaceAlias!!)
            val downloadPath = TypefaceConfig.getTempPath(typefaceAlias)
            FileDownloader.download(downloadUrl, downloadPath).sample(500, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Copies the temp download to the final typeface path, then deletes the temp file. Only a
     * failed copy or a missing temp file ends the dialog.
     */
    private fun moveTypefaceFile() {
        val typefaceAlias = wordDance?.typefaceAlias!!
        val tmpFilePath = TypefaceConfig.getTempPath(typefaceAlias)
        val file = File(tmpFilePath)
        if (file.exists()) {
            val toPath = TypefaceConfig.getFilePath(typefaceAlias)
            val resultFilePath = FileUtils.copyFile(tmpFilePath, toPath)
            if (resultFilePath == toPath) {
                if (!file.delete()) Logger.log(TAG, "Error: typeface file deleted failed")
                isTypefaceLoadedSuccessfully = true
                toPreviewFragment()
            }
            else {
                handleOnError("Error: typeface File copy failed")
            }
        }
        else {
            handleOnError("Error: typeface cache file is not exist")
        }
    }

    /**
     * This is called from every branch, but only the last branch to finish passes the check.
     * dismissAllowingStateLoss lets the dialog close even after its state has been saved.
     */
    private fun toPreviewFragment() {
        if (wordDance != null && isAudioLoadedSuccessfully && isBackgroundLoadedSuccessfully && isTypefaceLoadedSuccessfully) {
            val fragment = PreviewFragment.newInstance(wordDance!!)
            fragment.show()
            dismissAllowingStateLoss()
        }
    }

    override fun clearData() {
        super.clearData()
        // clear data
        wordDance = null
    }

    /**
     * Every failure route ends here, so the dialog closes without opening the preview.
     */
    private fun handleOnError(errorMessage: String?) {
        showLongToastOnDebug(errorMessage)
        Logger.log(TAG, errorMessage)
        dismissAllowingStateLoss()
    }

    private fun showLongToastOnDebug(errorMessage: String?) {
    }

    // ImageLoadingListener
    override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
        // Posting to the hint view runs the flag update and the fragment switch on the UI thread.
        text_view_hint?.post {
            isBackgroundLoadedSuccessfully = true
            toPreviewFragment()
        }
    }

    override fun onLoadingStarted(imageUri: String?, view: View?) {
        text_view_hint?.post {
            text_view_hint?.text = "载入背景"
        }
    }

    override fun onLoadingCancelled(imageUri: String?, view: View?) {
        text_view_hint?.post {
            handleOnError("loading cancelled")
        }
    }

    override fun onLoadingFailed(imageUri: String?, view: View?, failReason: com.nostra13.universalimageloader.core.assist.FailReason?) {
        text_view_hint?.post {
            handleOnError("loading failed")
        }
    }
    // end of ImageLoadingListener
}
