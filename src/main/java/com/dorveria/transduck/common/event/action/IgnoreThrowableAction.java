package com.dorveria.transduck.common.event.action;

import com.dorveria.transduck.common.Logger;

/**
 * Error action that logs the throwable's message and then drops it.
 */
public final class IgnoreThrowableAction implements rx.functions.Action1<Throwable> {

    @Override
    public void call(final Throwable throwableObject) {
        // Typed as Action1<Throwable>, so only a Throwable can arrive here.
        logThrowable(throwableObject);
    }

    public void logThrowable(final Throwable t) {
        Logger.error("IgnoreThrowableAction1", t.getMessage());
    }
}
