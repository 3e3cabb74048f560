package com.dorveria.transduck.feature.preview.view.fragment

import com.dorveria.transduck.common.event.action.IgnoreThrowableAction

import rx.functions.Action1

internal object BackHomeErrorHandler : Action1<Throwable> {

    override fun call(o: Throwable) {
        // A failed back-home event is logged and dropped.
        IgnoreThrowableAction().call(o)
    }
}
