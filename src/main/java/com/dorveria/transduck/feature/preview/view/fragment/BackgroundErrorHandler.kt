package com.dorveria.transduck.feature.preview.view.fragment

import com.dorveria.transduck.common.reactive.action.ErrorLogger
import rx.functions.Action1

internal class BackgroundErrorHandler private constructor() : Action1<Throwable> {
    companion object {
        val instance = BackgroundErrorHandler()
    }
    override fun call(throwable: Throwable) {
        // Only creates the logger; the throwable is not passed on
        ErrorLogger()
    }
}
