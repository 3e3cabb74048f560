package com.dorveria.transduck.feature.storage

import io.realm.DynamicRealm
import io.realm.RealmMigration

class UnimplementedMigration : RealmMigration {
    /**
     * Realm calls this only when an existing file's schema version differs from the configured
     * one, and it throws NotImplementedError.
     */
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        TODO("not implemented")
    }

}
