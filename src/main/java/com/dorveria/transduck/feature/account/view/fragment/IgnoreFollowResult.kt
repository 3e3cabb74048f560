package com.dorveria.transduck.feature.account.view.fragment

import com.dorveria.transduck.client.model.ApiResult
import rx.functions.Action1

// A successful follow needs no further handling; errors go to the error handler.
internal object IgnoreFollowResult : Action1<Any> {
    /**
     * The cast throws ClassCastException if the stream emits anything that is not an ApiResult
     * or null.
     */
    override fun call(any: Any?) {
        consume(any as ApiResult?)
    }

    fun consume(response: ApiResult?) {}
}
