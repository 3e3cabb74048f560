/*
 * Runs the gallery photo flow as one Observable. It requests storage permissions, lets the user
 * pick an image through GalleryPicker, crops it to the requested width and height, uploads the
 * cropped file with QiniuUploader under a random key and emits its URL. It matches
 * CameraPhotoPicker stage by stage, so denial, a cancelled pick or a cancelled crop ends in a
 * single null URL. Errors from any stage pass through to the subscriber.
 */
package com.dorveria.transduck.common.media

import android.Manifest
import android.app.Activity
import android.net.Uri
import com.qiniu.android.storage.UpProgressHandler
import com.dorveria.transduck.feature.cache.FileStorage
import com.dorveria.transduck.feature.transfer.QiniuUploader
import com.dorveria.transduck.feature.download.ResourceInfo
import rx.Observable

object StoragePhotoPicker {

    fun pickPhoto(activity: Activity?, width: Int, height: Int, handler: UpProgressHandler?): Observable<String> {
        return PermissionsRequestHelper.requestPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE).flatMap(StorageGrantFlow(activity, width, height, handler))
    }

    class StorageGrantFlow internal constructor(private val activity: Activity?, private val width: Int,
                                                private val height: Int,
                                                private val handler: UpProgressHandler?) : rx.functions.Func1<Boolean, Observable<String>> {

        override fun call(granted: Boolean): Observable<String> {
            return if (granted) {
                GalleryPicker.pickImage(activity).flatMap { uri ->
                    if (uri != null) {
                        ImageCropper.cropImage(activity, uri, width, height)
                    } else {
                        Observable.just<Uri>(null as Uri?)
                    }
                }.flatMap({ uri ->
                    if (uri != null && uri.path != null) {
                        QiniuUploader.uploadFilePath(null, uri.path!!, FileStorage.randomId(), handler)
                    } else {
                        Observable.just<ResourceInfo>(null as ResourceInfo?)
                    }
                }).map(StorageUploadToUrl)
            } else {
                Observable.just<String>(null as String?)
            }
        }

        object StorageUploadToUrl : rx.functions.Func1<ResourceInfo, String> {
            /**
             * Maps the upload result to its URL and keeps null for the skipped cases.
             */
            override fun call(resourceInfo: ResourceInfo?): String? {
                return if (resourceInfo != null) resourceInfo.url else null
            }
        }
    }
}
