package com.dorveria.transduck.feature.draft.model

import io.realm.RealmList
import io.realm.RealmObject
import java.util.Date

/**
 * Realm model; all fields are nullable, so a fresh Project carries nothing but what the
 * constructor sets.
 */
open class Project() : RealmObject() {

    var name: String? = null

    var description: String? = null
    var createdDate: Date? = null
    var updatedDate: Date? = null
    var ownerName: String? = null
    var sortKey: Long? = null
    var cover: String? = null
    var thumbnail: String? = null
    var status: String? = null
    var icon: String? = null
    var link: String? = null
    var tag: String? = null
    var remark: String? = null
    var options: RealmList<Attribute>? = null
    var level: Int? = null
    var note: String? = null
    var source: String? = null
    var extra: String? = null
    var category: Category? = null

    /**
     * The constructor argument is stored in name, not in a separate id field.
     */
    constructor(id: String) : this() {
        this.name = id
    }
}
