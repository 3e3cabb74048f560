package com.dorveria.transduck.common.media

import android.Manifest
import android.app.Activity
import android.net.Uri
import com.qiniu.android.storage.UpProgressHandler
import com.dorveria.transduck.feature.cache.FileStorage
import com.dorveria.transduck.feature.file.core.upload.FileUploader
import com.dorveria.transduck.feature.download.ResourceInfo
import rx.f_2

object StoragePhotoPicker {

    /**
     * Steps run in order: permission request, gallery pick, crop to width by height, upload, then
     * the uploaded file's url. Emits null when permission is denied or the pick or crop is
     * cancelled.
     */
    fun pickPhoto(activity: Activity?, width: Int, height: Int, handler: UpProgressHandler?): f_2<String> {
        return PermissionsRequestHelper.requestPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE).b(StorageGrantFlow(activity, width, height, handler))
    }

    class StorageGrantFlow internal constructor(private val activity: Activity?, private val width: Int,
                                                private val height: Int,
                                                private val handler: UpProgressHandler?) : rx.b.d<Boolean, f_2<String>> {

        override fun a(granted: Boolean): f_2<String> {
            return if (granted) {
                GalleryPicker.pickImage(activity).b { uri ->
                    if (uri != null) {
                        ImageCropper.cropImage(activity, uri, width, height)
                    } else {
                        // A cancelled pick passes null on, so the crop and upload steps are
                        // skipped instead of failing.
                        f_2.a<Uri>(null as Uri?)
                    }
                }.b({ uri ->
                    if (uri != null && uri.path != null) {
                        // Only a uri with a file path can be uploaded; one without a path yields
                        // null.
                        FileUploader.upload(null, uri.path!!, FileStorage.randomId(), handler)
                    } else {
                        f_2.a<ResourceInfo>(null as ResourceInfo?)
                    }
                }).c(StorageUriToPath)
            } else {
                f_2.a<String>(null as String?)
            }
        }

        object StorageUriToPath : rx.b.d<ResourceInfo, String> {
            override fun a(resourceInfo: ResourceInfo?): String? {
                return if (resourceInfo != null) resourceInfo.url else null
            }
        }
    }
}
