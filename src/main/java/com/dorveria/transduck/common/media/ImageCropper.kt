/*
 * Wraps a UCrop screen in an Observable that emits the cropped image's URI. Subscribing creates a
 * temporary output file in the external cache and starts UCrop with request code 44. The host
 * activity must forward its results to onCropResult, which completes the single subscriber held in
 * pendingSubscriber. A cancel emits null, and a failed crop or failed file creation emits an
 * error.
 */
package com.dorveria.transduck.common.media

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v4.content.ContextCompat
import com.yalantis.ucrop.UCrop
import com.dorveria.transduck.R
import com.dorveria.transduck.feature.cache.FileStorage
import com.dorveria.transduck.feature.cache.FileUtils
import rx.Observable
import rx.Subscriber
import java.io.File

object ImageCropper {

    /**
     * Only one crop can wait at a time; starting another unsubscribes the earlier subscriber.
     */
    private var pendingSubscriber: Subscriber<in Uri>? = null

    fun cropImage(activity: Activity?, sourceUri: Uri, width: Int, height: Int): Observable<Uri> {
        if (activity != null) {
            return Observable.create(CropStarter(activity, sourceUri, width, height)).subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
        } else {
            return Observable.error<Uri>(IllegalStateException("activity = null"))
        }
    }

    private fun swapPendingSubscriber(subscriber: Subscriber<in Uri>?) {
        if (pendingSubscriber != null && !pendingSubscriber!!.isUnsubscribed) {
            pendingSubscriber!!.unsubscribe()
        }
        pendingSubscriber = subscriber
    }

    fun onCropResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != 44) {
            return
        }
        val subscriber = pendingSubscriber ?: return
        if (!subscriber.isUnsubscribed) {
            when (resultCode) {
                // UCrop returns the output URI inside the result intent, so a success without data
                // cannot be read and is reported as an error.
                Activity.RESULT_OK -> if (data != null) {
                    subscriber.onNext(UCrop.getOutput(data))
                    subscriber.onCompleted()
                } else {
                    subscriber.onError(IllegalStateException("crop image failed"))
                }

                Activity.RESULT_CANCELED -> {
                    subscriber.onNext(null)
                    subscriber.onCompleted()
                }

                else -> subscriber.onError(IllegalStateException("crop image failed"))
            }
        }
        // Released after every result with this request code, whatever the outcome.
        pendingSubscriber = null
    }

    class CropStarter internal constructor(private val activity: Activity, private val sourceUri: Uri, private val width: Int, private val height: Int) : Observable.OnSubscribe<Uri> {

        override fun call(subscriber: Subscriber<in Uri>) {
            swapPendingSubscriber(subscriber)
            // The current timestamp in the path keeps each crop's file apart from earlier ones in
            // the same cache folder.
            val imageCropPath = FileStorage.externalCachePath("image" + File.separator + "crop",
                    FileStorage.currentTimestamp(), "temp")
            if (FileUtils.ensureFile(imageCropPath, true)) {
                val options = UCrop.Options()
                options.setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark))
                options.setToolbarColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                options.setToolbarWidgetColor(ContextCompat.getColor(activity, R.color.color_black))
                options.setActiveWidgetColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                // Aspect ratio and maximum size both come from width and height. For example, 300
                // by 200 locks a 3:2 frame and limits the output to at most 300 by 200 pixels.
                UCrop.of(sourceUri, Uri.fromFile(File(imageCropPath)))
                        .withAspectRatio(width.toFloat(), height.toFloat())
                        .withMaxResultSize(width, height)
                        .withOptions(options)
                        .start(activity, 44)
            } else {
                subscriber.onError(IllegalStateException("create temp file failed"))
                // No activity result will arrive on this path, so the subscriber is released here.
                pendingSubscriber = null
            }
        }
    }
}
