/*
 * Handles a successful work update by posting a WorkReference with the id given at construction,
 * which PreviewFragment sets to the id it sent with that update request.
 */
package com.dorveria.transduck.feature.preview.view.fragment

import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.feature.dance.model.SimpleWordDance
import com.dorveria.transduck.feature.preview.event.WorkReference

import rx.functions.Action1

internal class WorkNameSaveAction(private val workId: String) : Action1<SimpleWordDance> {

    override fun call(simpleWordDance: SimpleWordDance) {
        postSaveEvent(simpleWordDance)
    }

    private fun postSaveEvent(simpleWordDance: SimpleWordDance) {
        RxBus.post(WorkReference(workId))
    }
}
