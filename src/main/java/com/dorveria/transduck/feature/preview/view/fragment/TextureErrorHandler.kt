package com.dorveria.transduck.feature.preview.view.fragment

import com.dorveria.transduck.common.event.action.IgnoreThrowableAction

import rx.functions.Action1

internal object TextureErrorHandler : Action1<Throwable> {

    override fun call(o: Throwable) {
        // A style update error is logged and dropped.
        IgnoreThrowableAction().call(o)
    }
}
