package com.dorveria.transduck.feature.preview.view.fragment

import com.dorveria.transduck.common.reactive.action.ErrorLogger
import rx.functions.Action1

internal class SubscriptionErrorHandler private constructor() : Action1<Throwable> {
    companion object {
        val instance = SubscriptionErrorHandler()
    }
    override fun call(throwable: Throwable) {
        // Only creates the logger; the throwable is not passed on
        ErrorLogger()
    }
}
