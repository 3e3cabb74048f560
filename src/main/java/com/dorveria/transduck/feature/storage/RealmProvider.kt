/*
 * Sets up and hands out the app's Realm database. initRealm must run first, because getRealm opens
 * the default configuration it registers: the word_dance.realm file with the RealmWordDanceModule
 * schema at version 0. Callers own each returned Realm and must close it.
 */
package com.dorveria.transduck.feature.storage

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import com.dorveria.transduck.feature.real.RealmWordDanceModule
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.exceptions.RealmError

object RealmProvider {

    fun initRealm(context: Context) {
        Realm.init(context)

        val config = RealmConfiguration.Builder()
                .name("word_dance.realm")
                .modules(RealmWordDanceModule())
                .schemaVersion(0)
                .migration(UnimplementedMigration())
                .build()

        Realm.setDefaultConfiguration(config)
    }

    fun getRealm(context: Context): Realm? {
        try {
            return Realm.getDefaultInstance()
        } catch (e: RealmError){
            // clearApplicationUserData needs API level 19 (KITKAT), so older devices rethrow the
            // error instead.
            if (Build.VERSION_CODES.KITKAT > Build.VERSION.SDK_INT) {
                throw e
            }

            // 数据库无法打开时清除应用数据
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                    ?.run {
                        clearApplicationUserData()
                    } ?: throw e
            return null
        }
    }
}
