package com.dorveria.transduck.feature.preview.view.fragment

import com.dorveria.transduck.common.event.action.IgnoreThrowableAction

import rx.functions.Action1

internal object TextureErrorHandler : Action1<Throwable> {

    override fun call(o: Throwable) {
        // Only builds an IgnoreThrowableAction, so a style update error is dropped.
        IgnoreThrowableAction()
    }
}
