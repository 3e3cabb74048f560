/*
 * Supplies a Throwable callback for Rx subscriptions that discards every error it receives.
 */
package com.dorveria.transduck.feature.account.view.fragment

import rx.functions.Action1

 object IgnoreErrorAction : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        ignoreError(throwable)
    }

    private fun ignoreError(throwable: Throwable) {
        // errors are deliberately ignored
    }
}
