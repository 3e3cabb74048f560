package com.dorveria.transduck.feature.draft.model

import io.realm.RealmObject
import io.realm.RealmResults

/**
 * Realm model whose only constructor argument sets label; Realm needs the no-arg primary
 * constructor.
 */
open class Category() : RealmObject() {

    var label: String? = null
    var value: String? = null
    var order: Long? = null

    val items: RealmResults<Project>? = null

    constructor(label: String?) : this() {
        this.label = label
    }
}
