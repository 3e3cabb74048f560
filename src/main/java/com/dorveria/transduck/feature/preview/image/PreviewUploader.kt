/*
 * Holds the preview background (a colour, an image path and whether the image is a local picture)
 * and uploads a local picture. The image-loader callbacks mark the picture as loaded, and
 * loadBackground refuses to upload until then. An upload loads the file, corrects its orientation,
 * compresses it to JPEG and sends it through QiniuUploader under a random id. Start, progress,
 * result, error and termination are reported to UploadListener. update replaces the background and
 * resets the loaded flag, and cancelUpload stops a running upload.
 */
package com.dorveria.transduck.feature.preview.image

import android.graphics.Bitmap
import android.view.View
import com.qiniu.android.storage.UpProgressHandler
import com.dorveria.transduck.feature.preview.edit.BitmapLoader
import com.dorveria.transduck.feature.cache.FileStorage
import com.dorveria.transduck.feature.transfer.QiniuUploader
import com.dorveria.transduck.feature.download.ResourceInfo
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

/**
 * 处理预览页背景图片的加载与上传。
 */
class PreviewUploader(backgroundColor: String? = null, imagePath: String? = null) : com.nostra13.universalimageloader.core.listener.ImageLoadingListener {

    var backgroundColor: String? = backgroundColor
        private set
    var imagePath: String? = imagePath
        private set

    var isLocalPicture = false
        private set
    var listener: UploadListener? = null

    /**
     * Starts false whatever the constructor received; update sets it true for a null or empty
     * path, and onLoadingComplete sets it true after a load.
     */
    private var imageLoaded = false
    private var uploadSubscription: Subscription? = null

    /**
     * 上传状态回调。
     */
    interface UploadListener {
        fun onUploadStarted()
        fun onUploadCompleted(imageUrl: String)
        fun onUploadProgressChanged(progress: Double)
        fun onTerminate()
        fun onError(message: String)
    }

    fun update(backgroundColor: String?, imagePath: String?, isLocalPicture: Boolean) {
        this.backgroundColor = backgroundColor
        this.imagePath = imagePath
        this.isLocalPicture = isLocalPicture
        // A path still to be loaded leaves this false until the image loader reports completion.
        imageLoaded = imagePath.isNullOrEmpty()
    }

    fun loadBackground(): Boolean {
        // false means there is no local picture to upload; true means this call handled it, by
        // starting an upload or by reporting an error.
        if (!isLocalPicture) return false
        if (imageLoaded) {
            // Adds the file scheme so BitmapLoader reads the path as a local file.
            val file = "file://$imagePath"
            val bitmap = BitmapLoader.loadBitmap(file)
            val rotatedBitmap = ImageRotator.correctBitmapOrientation(imagePath, bitmap)
            if (rotatedBitmap != null) {
                uploadBitmap(rotatedBitmap)
            } else {
                listener?.onError("背景正在努力加载中，请稍后")
            }
        } else {
            listener?.onError("背景正在努力加载中，请稍后")
        }
        return true
    }

    private fun uploadBitmap(bitmap: Bitmap) {
        // Start is reported on subscribe. A failure reports an error, then onTerminate, and
        // success passes the resulting url to onUploadCompleted.
        uploadSubscription = createUploadObservable(BitmapLoader.compressToJpeg(bitmap))
            .doOnSubscribe(rx.functions.Action0 { listener?.onUploadStarted() })
            .doOnError(rx.functions.Action1<Throwable> {
                listener?.onError("出错了")
            })
            .doOnTerminate(rx.functions.Action0 { listener?.onTerminate() })
            .subscribe(rx.functions.Action1<ResourceInfo> { resourceInfo ->
                listener?.onUploadCompleted(resourceInfo.url!!)
            }, com.dorveria.transduck.common.event.action.IgnoreThrowableAction())
    }

    private fun createUploadObservable(bytes: ByteArray): rx.Observable<ResourceInfo> {
        val progressHandler = UpProgressHandler { _, progress ->
            listener?.onUploadProgressChanged(progress)
        }
        // observeOn moves the upload's result and termination onto the main thread.
        return QiniuUploader.uploadBytes(null, bytes, FileStorage.randomId(), progressHandler)
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun cancelUpload() {
        // Unsubscribing fires neither doOnError nor doOnTerminate, so no callback follows a
        // cancel.
        uploadSubscription?.takeIf { !it.isUnsubscribed }?.unsubscribe()
    }

    override fun onLoadingStarted(imageUri: String?, view: View?) {}

    override fun onLoadingFailed(imageUri: String?, view: View?, failReason: com.nostra13.universalimageloader.core.assist.FailReason?) {}

    /**
     * Only completion is tracked: after a failed or cancelled load the flag stays false, and
     * loadBackground keeps reporting the loading error.
     */
    override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
        imageLoaded = true
    }

    override fun onLoadingCancelled(imageUri: String?, view: View?) {}
}
