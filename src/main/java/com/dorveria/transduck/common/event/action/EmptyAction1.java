/*
 * An RxJava Action1 whose call ignores its argument, used as a no-op callback.
 */
package com.dorveria.transduck.common.event.action;

public final class EmptyAction1<T> implements rx.functions.Action1<T> {

    @Override
    public void call(final T t) {
        // Do nothing
    }
}
