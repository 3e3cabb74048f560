/*
 * Delegates every throwable to a new IgnoreThrowableAction; the private constructor leaves the
 * companion's instance as the only shared handler.
 */
package com.dorveria.transduck.feature.preview.view.fragment

import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import rx.functions.Action1

internal class BackgroundErrorHandler private constructor() : Action1<Throwable> {
    companion object {
        val instance = BackgroundErrorHandler()
    }
    override fun call(throwable: Throwable) {
        IgnoreThrowableAction().call(throwable)
    }
}
