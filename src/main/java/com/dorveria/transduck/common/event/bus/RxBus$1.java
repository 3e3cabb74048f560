/*
 * Casts its argument to Throwable and then discards it. A non-Throwable argument throws
 * ClassCastException at the cast.
 */
package com.dorveria.transduck.common.event.bus;

final class RxBus$1 implements rx.functions.Action1 {

    @Override
    public void call(final Object throwableObject) {
        ignoreError((Throwable) throwableObject);
    }

    public void ignoreError(final Throwable t) {
        // Do nothing
    }
}
