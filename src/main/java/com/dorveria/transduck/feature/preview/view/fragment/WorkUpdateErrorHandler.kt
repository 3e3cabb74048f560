package com.dorveria.transduck.feature.preview.view.fragment

import com.dorveria.transduck.common.event.action.IgnoreThrowableAction

import rx.functions.Action1

internal object WorkUpdateErrorHandler : Action1<Throwable> {

    override fun call(o: Throwable) {
        // A failed reload is logged and dropped, and the in-memory work stays in place.
        IgnoreThrowableAction().call(o)
    }
}
