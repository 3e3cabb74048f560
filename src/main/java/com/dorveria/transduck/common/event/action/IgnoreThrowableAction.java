package com.dorveria.transduck.common.event.action;

import com.dorveria.transduck.common.Logger;

/**
 * Error action that logs the throwable's message and then drops it.
 */
public final class IgnoreThrowableAction implements rx.functions.Action1 {

    @Override
    public void call(final Object throwableObject) {
        // The cast assumes the argument is a Throwable. Anything else throws ClassCastException.
        logThrowable((Throwable) throwableObject);
    }

    public void logThrowable(final Throwable t) {
        Logger.error("IgnoreThrowableAction1", t.getMessage());
    }
}
