/*
 * Chains the camera photo flow into one Observable. It requests camera and storage permissions,
 * takes a photo, crops it to the requested size, uploads the cropped file with QiniuUploader under
 * a random key and emits the uploaded resource's URL. Each stage passes null onward instead of
 * failing, so a denied permission or a cancelled capture or crop ends in a single null URL. Errors
 * raised by any stage still reach the subscriber.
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

object CameraPhotoPicker {

    fun pickPhotoWithCamera(activity: Activity?, width: Int, height: Int, handler: UpProgressHandler?): Observable<String> {
        return PermissionsRequestHelper.requestPermissions(activity, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .flatMap(CameraGrantFlow(activity, width, height, handler))
    }

    class CameraGrantFlow internal constructor(private val activity: Activity?, private val width: Int,
                                               private val height: Int,
                                               private val handler: UpProgressHandler?) : rx.functions.Func1<Boolean, Observable<String>> {

        override fun call(granted: Boolean): Observable<String> {
            return if (granted) {
                PhotoCapture.capturePhoto(activity).flatMap { uri ->
                    if (uri != null) {
                        ImageCropper.cropImage(activity, uri, width, height)
                    } else {
                        Observable.just<Uri>(null as Uri?)
                    }
                }.flatMap { uri ->
                    if (uri != null && uri.path != null) {
                        QiniuUploader.uploadFilePath(null, uri.path!!, FileStorage.randomId(), handler)
                    } else {
                        Observable.just<ResourceInfo>(null as ResourceInfo?)
                    }
                }.map(CameraUploadToUrl)
            } else {
                Observable.just<String>(null as String?)
            }
        }

        object CameraUploadToUrl : rx.functions.Func1<ResourceInfo, String> {

            override fun call(resourceInfo: ResourceInfo?): String? {
                return if (resourceInfo != null) resourceInfo.url else null
            }
        }
    }
}
