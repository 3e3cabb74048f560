/*
 * Pairs each incoming string, named wordDanceId, with the event captured at construction.
 * TextSentenceFragment maps WordDanceDbHelper.saveImage results through it.
 */
package com.dorveria.transduck.feature.preview.view.fragment

import com.dorveria.transduck.common.event.Pair as DataPair
import com.dorveria.transduck.feature.preview.model.event.WordDanceSelectedEvent
import rx.functions.Func1

internal class WordDanceIdMapper(val event: WordDanceSelectedEvent): Func1<String, DataPair<String, WordDanceSelectedEvent>> {

    override fun call(wordDanceId: String): DataPair<String, WordDanceSelectedEvent> {
        return DataPair(wordDanceId, event)
    }
}
