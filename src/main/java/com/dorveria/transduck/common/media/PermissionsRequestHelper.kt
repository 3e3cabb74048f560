/*
 * Turns a runtime permission request into an Observable that emits one Boolean. Subscribing calls
 * ActivityCompat.requestPermissions with request code 41 and holds the subscriber. The host must
 * forward onRequestPermissionsResult here, which emits whether the results were all granted and
 * then completes.
 */
package com.dorveria.transduck.common.media

import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import rx.Observable
import rx.Subscriber

object PermissionsRequestHelper {

    private var pendingSubscriber: Subscriber<in Boolean>? = null

    fun requestPermissions(activity: Activity?, vararg permissions: String): Observable<Boolean> {
        if (activity != null) {
            return Observable.create(PermissionRequestStarter(activity, permissions))
                    .subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
        } else {
            return Observable.error<Boolean>(IllegalStateException("activity = null"))
        }
    }

    /**
     * A null or detached fragment gives a null activity and therefore the error Observable.
     */
    fun requestPermissions(fragment: android.support.v4.app.Fragment?, vararg permissions: String): Observable<Boolean> {
        return requestPermissions(fragment?.activity, *permissions)
    }

    /**
     * A newer request replaces the held subscriber and unsubscribes the old one, so only the
     * latest caller gets the answer.
     */
    private fun swapPendingSubscriber(subscriber: Subscriber<in Boolean>?) {
        if (pendingSubscriber != null && !pendingSubscriber!!.isUnsubscribed) {
            pendingSubscriber!!.unsubscribe()
        }
        pendingSubscriber = subscriber
    }

    /**
     * Returns false at the first denied entry; for example, [GRANTED, DENIED] stops at the second
     * entry.
     */
    private fun allGranted(permissions: Array<String>, grantResults: IntArray): Boolean {
        for (grantResult in grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false
            }
        }
        return true
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != 41) {
            return
        }
        val subscriber = pendingSubscriber ?: return
        if (!subscriber.isUnsubscribed) {
            subscriber.onNext(allGranted(permissions, grantResults))
            subscriber.onCompleted()
        }
        // Released after any result with this request code, so later callbacks find nothing to
        // deliver.
        pendingSubscriber = null
    }

    class PermissionRequestStarter internal constructor(private val activity: Activity, private val permissions: Array<out String>) : Observable.OnSubscribe<Boolean> {

        override fun call(subscriber: Subscriber<in Boolean>) {
            swapPendingSubscriber(subscriber)
            ActivityCompat.requestPermissions(activity, permissions, 41)
        }
    }
}
