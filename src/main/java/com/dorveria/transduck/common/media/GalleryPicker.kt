/*
 * Wraps the system image picker in an Observable. Subscribing launches an ACTION_GET_CONTENT
 * chooser for images. The host activity must forward its activity results to onPickResult so the
 * chosen URI reaches the waiting subscriber. Only one subscriber is kept in pendingSubscriber, and
 * a new pick unsubscribes the previous one.
 */
package com.dorveria.transduck.common.media

import android.app.Activity
import android.content.Intent
import android.net.Uri
import rx.Observable
import rx.Subscriber

/**
 * 相册Picker
 */
object GalleryPicker {

    private var pendingSubscriber: Subscriber<in Uri>? = null

    fun pickImage(activity: Activity?): Observable<Uri> {
        if (activity != null) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            // Checks for a handler first, because startActivityForResult throws when no app can
            // take the intent.
            val resolvable = intent.resolveActivity(activity.packageManager) != null
            if (resolvable) {
                return Observable.create(GalleryIntentStarter(activity, intent)).subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
            } else {
                return Observable.error<Uri>(IllegalStateException("there are no activities that satisfy all of these conditions"))
            }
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

    fun onPickResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with other request codes belong to other helpers and are ignored.
        if (requestCode != 42) {
            return
        }
        val subscriber = pendingSubscriber ?: return
        if (!subscriber.isUnsubscribed) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // A successful pick that carries no data emits null, the same as a cancel.
                    subscriber.onNext(data?.data)
                    subscriber.onCompleted()
                }

                Activity.RESULT_CANCELED -> {
                    subscriber.onNext(null)
                    subscriber.onCompleted()
                }

                else -> subscriber.onError(IllegalStateException("select image failed"))
            }
        }
        // Cleared even when the subscriber had already unsubscribed, so a late result is delivered
        // at most once.
        pendingSubscriber = null
    }

    class GalleryIntentStarter internal constructor(private val activity: Activity, private val intent: Intent) : Observable.OnSubscribe<Uri> {

        override fun call(subscriber: Subscriber<in Uri>) {
            swapPendingSubscriber(subscriber)
            activity.startActivityForResult(intent, 42)
        }
    }
}
