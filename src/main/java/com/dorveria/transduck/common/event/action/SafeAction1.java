/*
 * Subclasses put their work in doAction. call runs it and catches any Throwable, logging only its
 * message, so failures are not rethrown from call.
 */
package com.dorveria.transduck.common.event.action;

import com.dorveria.transduck.common.Logger;

public abstract class SafeAction1<T> implements rx.functions.Action1<T> {

    public abstract void doAction(T t);

    @Override
    public void call(final T t) {
        try {
            doAction(t);
        } catch (final Throwable ex) {
            Logger.error("CatchThrowableAction1", ex.getMessage());
        }
    }
}
