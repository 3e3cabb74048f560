package com.dorveria.transduck.feature.account.view.fragment

import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import rx.functions.Action1

 /**
  * Always consumes refresh errors. The refresh-failed flag is set earlier by doOnError.
  */
 object RefreshErrorAction : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        logError(throwable)
    }

    private fun logError(throwable: Throwable) {
        // only constructs the action; the error itself is not handed to it
        IgnoreThrowableAction()
    }
}
