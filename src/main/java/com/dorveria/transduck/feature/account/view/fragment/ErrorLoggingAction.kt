package com.dorveria.transduck.feature.account.view.fragment

import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import rx.functions.Action1

 /**
  * Always used as the delayed-refresh error handler; no error from it reaches the subscriber.
  */
 object ErrorLoggingAction : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        ignoreError(throwable)
    }

    private fun ignoreError(throwable: Throwable) {
        // only constructs the action; the error itself is not handed to it
        IgnoreThrowableAction()
    }
}
