/*
 * A Realm-stored record keyed by title, holding a summary, a start and end time, a flag, a url, a
 * path and a count; Project keeps a list of them.
 */
package com.dorveria.transduck.feature.draft.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Open with a no-argument constructor so Realm can create and proxy instances.
 */
open class Attribute() : RealmObject() {

    @PrimaryKey
    var title: String? = null
    var summary: String? = null
    var startTime: Long? = null
    var endTime: Long? = null

    var enabled: Boolean? = null
    var url: String? = null
    var path: String? = null
    var count: Int? = null

    constructor(title: String?) : this() {
        this.title = title
    }
}
