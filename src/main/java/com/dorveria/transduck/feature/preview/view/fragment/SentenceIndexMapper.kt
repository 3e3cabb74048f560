/*
 * Maps the result of a sentence-focus Observable into a pair. The first element is always the
 * position of the event given at construction, and the second is the possibly null emitted result.
 */
package com.dorveria.transduck.feature.preview.view.fragment

import com.dorveria.transduck.common.event.Pair as DataPair
import com.dorveria.transduck.feature.preview.model.event.SentenceFocusEvent
import rx.functions.Func1

internal class SentenceIndexMapper(val event: SentenceFocusEvent): Func1<SentenceFocusEvent?, DataPair<Int?, SentenceFocusEvent?>> {

    override fun call(result: SentenceFocusEvent?): DataPair<Int?, SentenceFocusEvent?> {
        return DataPair(event.position, result)
    }
}
