/*
 * Process-wide event bus built on one serialized PublishSubject held by a holder-class singleton.
 * post pushes any object under a lock on the class. toObservable yields only events of the given
 * type posted after subscribing, buffered under backpressure and delivered on the Android main
 * thread.
 */
package com.dorveria.transduck.common.event.bus;

import rx.Observable;
import rx.subjects.Subject;

public final class RxBus {

    private final Subject<Object, Object> subject = new rx.subjects.SerializedSubject<>(rx.subjects.PublishSubject.create());

    private RxBus() {
    }

    private static RxBus getInstance() {
        return SingletonHolder.instance;
    }

    public static <T> void post(final T object) {
        synchronized (RxBus.class) {
            getInstance().subject.onNext(object);
        }
    }

    public static <T> Observable<T> toObservable(final Class<T> eventType) {
        return getInstance().subject.ofType(eventType).onBackpressureBuffer().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    private static final class SingletonHolder {

        private static final RxBus instance = new RxBus();
    }
}
