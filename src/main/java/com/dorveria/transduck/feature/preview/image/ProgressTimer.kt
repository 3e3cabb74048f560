/*
 * Polls an AudioPlayer's position at a fixed interval and passes it to a PlayStateListener on the
 * Android main thread. An RxJava interval subscription is the only state. start replaces a live
 * subscription, and pause and stop both end a live one and clear the field. Errors from the stream
 * go to ErrorHandler, which hands them to IgnoreThrowableAction.
 */
package com.dorveria.transduck.feature.preview.image

import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.feature.audio.encoder.AudioPlayer
import com.dorveria.transduck.feature.preview.view.customview.PreviewTextureView
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

/**
 * Reports the audio player's current position to the listener.
 */
class ProgressTimer(private val audioPlayerHelper: AudioPlayer,
                    private val listener: PreviewTextureView.PlayStateListener?,
                    private val intervalMillis: Long) {

    private var subscription: Subscription? = null

    fun start() {
        // Goes ahead when there is no subscription or the current one is still live.
        if (!isCancelled()) {
            // A timer still running is cancelled first, so only one ever reports.
            cancel()
            subscription = Observable.interval(intervalMillis, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Action1<Long> {
                        // A null position is reported as 0.
                        val position = (audioPlayerHelper.getCurrentPosition() ?: 0).toLong()
                        listener?.progressChanged(position)
                    }, ErrorHandler)

        }
    }

    fun pause() {
        cancel()
    }

    fun stop() {
        cancel()
    }

    private fun isCancelled(): Boolean {
        return subscription?.let { it.isUnsubscribed } ?: false
    }

    private fun cancel() {
        subscription?.let {
            if (!it.isUnsubscribed) {
                it.unsubscribe()
                subscription = null
            }
        }
    }
}

private object ErrorHandler : Action1<Throwable> {
    override fun call(t: Throwable) {
        ignore(t)
    }

    private fun ignore(t: Throwable) {
        IgnoreThrowableAction().call(t)
    }
}
