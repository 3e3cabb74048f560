/*
 * A Realm-stored project keyed by name. It holds its account, its dates and duration, its look
 * (colors, background picture, typeface alias), its text and media URLs, and its sync and publish
 * states. It also holds a list of Attribute records and one Category.
 */
package com.dorveria.transduck.feature.draft.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class Project() : RealmObject() {

    @PrimaryKey
    var name: String? = null

    var accountId: String? = null
    var createDate: Date? = null
    var updateDate: Date? = null
    var updateDateMicroSeconds: String? = null
    var duration: Long? = null
    var backgroundColor: String? = null
    var backgroundPicPath: String? = null
    var typefaceAlias: String? = null
    var standardTextColor: String? = null
    var audioUrl: String? = null
    var plainText: String? = null
    var xfResult: String? = null
    /**
     * These Attribute records are stored through their own title primary keys.
     */
    var options: RealmList<Attribute>? = null
    var syncStatus: Int? = null
    var publishStatus: String? = null
    var title: String? = null
    var videoUrl: String? = null
    /**
     * Setting this adds the project to that Category's items backlink results.
     */
    var category: Category? = null

    /**
     * The id argument becomes the primary key field name.
     */
    constructor(id: String) : this() {
        this.name = id
    }
}
