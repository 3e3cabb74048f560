package com.dorveria.transduck.common.event.bus;

import rx.f_2;
import rx.g.c;

/**
 * Process-wide event bus. Events are posted into one subject, and subscribers receive them
 * filtered by type.
 */
public final class RxBus {

    /**
     * The wrapped subject is built so that onNext can be called from several threads.
     */
    private final c<Object, Object> subject = new rx.g.b<>(rx.g.a_2.g());

    private RxBus() {
    }

    private static RxBus getInstance() {
        // The holder class defers creating the bus until first use, and class loading guarantees
        // it is created once.
        return SingletonHolder.instance;
    }

    public static <T> void post(final T object) {
        // Posting is serialized on the class lock, so subscribers never see overlapping deliveries
        // from concurrent posters.
        synchronized (RxBus.class) {
            getInstance().subject.onNext(object);
        }
    }

    public static <T> f_2<T> toObservable(final Class<T> eventType) {
        // Only events of eventType reach the subscriber, and they are delivered on the scheduler
        // given at the end of this chain.
        return getInstance().subject.b(eventType).d().a(rx.a.b.a_2.a());
    }

    private static final class SingletonHolder {

        private static final RxBus instance = new RxBus();
    }
}
