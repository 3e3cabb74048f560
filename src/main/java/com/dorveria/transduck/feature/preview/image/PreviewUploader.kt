package com.dorveria.transduck.feature.preview.image

import android.graphics.Bitmap
import android.view.View
import com.qiniu.android.storage.UpProgressHandler
import com.dorveria.transduck.feature.preview.util.image.BackgroundImageLoader
import com.dorveria.transduck.feature.cache.FileStorage
import com.dorveria.transduck.feature.upload.data.remote.FileUploadHelper
import com.dorveria.transduck.feature.download.ResourceInfo
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

/**
 * 处理预览页背景图片的加载与上传。
 */
class PreviewUploader(key: String? = null, imagePath: String? = null) : com.a.a.b.f.a_2 {

    var key: String? = key
        private set
    var imagePath: String? = imagePath
        private set

    var enabled = false
        private set
    var listener: UploadListener? = null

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

    fun update(key: String?, imagePath: String?, enabled: Boolean) {
        this.key = key
        this.imagePath = imagePath
        this.enabled = enabled
        // An empty or null path counts as loaded right away; otherwise onLoadingComplete must set
        // the flag first.
        imageLoaded = imagePath.isNullOrEmpty()
    }

    fun loadBackground(): Boolean {
        // false means uploading is off; true means this call handled it, by starting an upload or
        // by reporting an error.
        if (!enabled) return false
        if (imageLoaded) {
            val file = "file://$imagePath"
            val bitmap = BackgroundImageLoader.loadBitmap(file)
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
        // Overwrites any earlier subscription, so cancelUpload stops only the latest upload.
        uploadSubscription = createUploadObservable(BackgroundImageLoader.toByteArray(bitmap))
            .b(rx.b.a_2 { listener?.onUploadStarted() })
            .a(rx.b.b<Throwable> {
                listener?.onError("出错了")
            })
            .c(rx.b.a_2 { listener?.onTerminate() })
            .a(rx.b.b<ResourceInfo> { resourceInfo ->
                listener?.onUploadCompleted(resourceInfo.getUrl())
            }, com.dorveria.transduck.common.event.action.IgnoreThrowableAction())
    }

    private fun createUploadObservable(bytes: ByteArray): rx.f_2<ResourceInfo> {
        val progressHandler = UpProgressHandler { _, progress ->
            listener?.onUploadProgressChanged(progress)
        }
        // A random id per call, so each upload gets a new key.
        return FileUploadHelper.upload(null, bytes, FileStorage.randomId(), progressHandler)
            .a(AndroidSchedulers.mainThread())
    }

    fun cancelUpload() {
        // Does nothing when no upload has started or when it has already ended.
        uploadSubscription?.takeIf { !it.isUnsubscribed }?.unsubscribe()
    }

    override fun onLoadingStarted(imageUri: String?, view: View?) {}

    override fun onLoadingFailed(imageUri: String?, view: View?, failReason: com.a.a.b.a.b?) {}

    override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
        imageLoaded = true
    }

    override fun onLoadingCancelled(imageUri: String?, view: View?) {}
}
