package com.dorveria.transduck.feature.preview.view.fragment

import com.dorveria.transduck.common.event.action.IgnoreThrowableAction

import rx.functions.Action1

internal object SaveWorkErrorHandler : Action1<Throwable> {

    override fun call(o: Throwable) {
        // Save failures are logged and dropped, and the sample work stays in place.
        IgnoreThrowableAction().call(o)
    }
}
