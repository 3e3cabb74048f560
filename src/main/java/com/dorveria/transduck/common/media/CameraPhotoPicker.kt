package com.dorveria.transduck.common.media

import android.Manifest
import android.app.Activity
import android.net.Uri
import com.qiniu.android.storage.UpProgressHandler
import com.dorveria.transduck.feature.cache.FileStorage
import com.dorveria.transduck.feature.file.core.upload.FileUploader
import com.dorveria.transduck.feature.download.ResourceInfo
import rx.f_2

object CameraPhotoPicker {

    /**
     * Camera permission is requested together with storage access; a single denied permission
     * makes the whole flow emit null.
     */
    fun pickPhotoWithCamera(activity: Activity?, width: Int, height: Int, handler: UpProgressHandler?): f_2<String> {
        return PermissionsRequestHelper.requestPermissions(activity, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .b(CameraGrantFlow(activity, width, height, handler))
    }

    class CameraGrantFlow internal constructor(private val activity: Activity?, private val width: Int,
                                               private val height: Int,
                                               private val handler: UpProgressHandler?) : rx.b.d<Boolean, f_2<String>> {

        override fun a(granted: Boolean): f_2<String> {
            return if (granted) {
                // Steps run in order: capture, crop to width by height, upload, then emit the
                // uploaded file's url.
                PhotoCapture.capturePhoto(activity).b { uri ->
                    if (uri != null) {
                        ImageCropper.cropImage(activity, uri, width, height)
                    } else {
                        // No captured image passes null on, so crop and upload are skipped.
                        f_2.a<Uri>(null as Uri?)
                    }
                }.b { uri ->
                    if (uri != null && uri.path != null) {
                        // Uploads from the cropped file's path under a fresh random id; a uri
                        // without a path yields null.
                        FileUploader.upload(null, uri.path!!, FileStorage.randomId(), handler)
                    } else {
                        f_2.a<ResourceInfo>(null as ResourceInfo?)
                    }
                }.c(CameraUriToPath)
            } else {
                f_2.a<String>(null as String?)
            }
        }

        object CameraUriToPath : rx.b.d<ResourceInfo, String> {

            override fun a(resourceInfo: ResourceInfo?): String? {
                return if (resourceInfo != null) resourceInfo.url else null
            }
        }
    }
}
