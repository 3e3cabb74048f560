/*
 * Drives a minutes:seconds readout and a progress bar from a once-per-second Rx interval observed
 * on the main thread. It counts up to 120 seconds, then stops and posts MaxDurationReachedEvent on
 * RxBus. The three views must be supplied through the setters before start or the reset methods,
 * since those write to them directly. stop keeps the count, so a later start continues from it,
 * while the reset methods put it back to zero.
 */
package com.dorveria.transduck.common.view.util;

import android.annotation.SuppressLint;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorveria.transduck.common.event.action.EmptyAction1;
import com.dorveria.transduck.common.event.bus.RxBus;
import com.dorveria.transduck.feature.audio.util.MaxDurationReachedEvent;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * 封装了时间显示跳动的控件
 */

public class TimerDisplay {

    private Subscription subscription;
    /**
     * Holds the seconds already shown; each tick displays this value and then increments it.
     */
    private int elapsedSeconds = 0;

    private TextView minutesView;
    private TextView secondsView;
    private ProgressBar progressBar;

    public void resetDisplay() {
        elapsedSeconds = 0;
        setTime("00", "00");
        progressBar.setProgress(0);
    }

    public void setMinutesView(TextView minutesView) {
        this.minutesView = minutesView;
    }

    public void setSecondsView(TextView secondsView) {
        this.secondsView = secondsView;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
        // The bar's range matches the 120 second limit, so its progress equals the elapsed
        // seconds.
        progressBar.setMax(120);
    }

    private void setTime(String minutes, String seconds) {
        minutesView.setText(minutes);
        secondsView.setText(seconds);
    }

    public void start() {
        if (!isRunning()) {
            // An initial delay of 0 fires the first tick at once, so the current count shows
            // without waiting a second.
            subscription = Observable
                    .interval(0, 1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            tick(aLong);
                        }

                        public void tick(Long aLong) {
                            //超过最大值，停止计时并发送事件
                            if (elapsedSeconds > 120) {
                                stop();
                                RxBus.post(new MaxDurationReachedEvent());
                                return;
                            }
                            String minutes = formatMinutes(elapsedSeconds);
                            String seconds = formatSeconds(elapsedSeconds);
                            setTime(minutes, seconds);
                            progressBar.setProgress(elapsedSeconds);
                            elapsedSeconds++;
                        }
                    }, new EmptyAction1());
        }
    }

    public void stop() {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    /**
     * Acts only while the timer is running. It then clears the count and text but leaves the
     * progress bar as it was.
     */
    public void stopAndReset() {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
            subscription = null;
            elapsedSeconds = 0;
            setTime("00", "00");
        }
    }

    public void resetProgress() {
        elapsedSeconds = 0;
        progressBar.setProgress(elapsedSeconds);
        setTime("00", "00");
    }

    private Boolean isRunning() {
        return subscription != null && !subscription.isUnsubscribed();
    }

    @SuppressLint("DefaultLocale")
    private String formatMinutes(int elapsedSeconds) {
        // For example, 75 seconds gives 01 minutes and 15 seconds; hours are dropped by the modulo
        // 3600.
        int minutes = (elapsedSeconds % 3600) / 60;
        return String.format(Locale.CHINA, "%02d", minutes);
    }

    private String formatSeconds(int elapsedSeconds) {
        int seconds = elapsedSeconds % 60;
        return String.format(Locale.CHINA, "%02d", seconds);
    }

}
