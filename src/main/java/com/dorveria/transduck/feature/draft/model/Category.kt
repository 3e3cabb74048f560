/*
 * A Realm-stored category keyed by label, with a value and a sort order.
 */
package com.dorveria.transduck.feature.draft.model

import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey

open class Category() : RealmObject() {

    @PrimaryKey
    var label: String? = null
    var value: String? = null
    var order: Long? = null

    /**
     * Realm keeps this read-only backlink query filled with every Project whose category field
     * points here.
     */
    @LinkingObjects("category")
    val items: RealmResults<Project>? = null

    constructor(label: String?) : this() {
        this.label = label
    }
}
