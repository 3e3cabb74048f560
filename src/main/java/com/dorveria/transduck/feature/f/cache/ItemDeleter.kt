/*
 * Removes word-dance items from the local Realm store by id, either outright or by flagging them
 * for a later sync. Each method opens its own Realm and makes every change in one transaction. It
 * commits only when the item is found, cancels otherwise, then closes the Realm. It does nothing
 * when RealmProvider returns no Realm.
 */
package com.dorveria.transduck.feature.f.cache

import android.content.Context
import com.dorveria.transduck.feature.wordDance.SyncState
import com.dorveria.transduck.feature.storage.RealmProvider

object ItemDeleter {

    fun markDeleted(context: Context, id: String) {
        RealmProvider.getRealm(context)?.let { realm ->
            realm.beginTransaction()
            WordDanceMapper.findWordDance(realm, id)?.let { item ->
                if (item.syncStatus != SyncState.LOCAL.ordinal) {
                    // 非本地项目，标记为已删除但未同步
                    item.syncStatus = SyncState.DELETED_WITHOUT_SYNC.ordinal
                } else {
                    // 仅存在于本地的项目直接删除
                    item.deleteFromRealm()
                }
                realm.commitTransaction()
            } ?: run {
                // 未找到项目，取消事务
                realm.cancelTransaction()
            }
            realm.close()
        }
    }

    fun deleteItem(context: Context, id: String) {
        RealmProvider.getRealm(context)?.let { realm ->
            realm.beginTransaction()
            WordDanceMapper.findWordDance(realm, id)?.let { item ->
                item.options?.deleteAllFromRealm()
                // The options are deleted before the item because a deleted Realm object's fields
                // can no longer be read.
                item.deleteFromRealm()
                realm.commitTransaction()
            } ?: run {
                realm.cancelTransaction()
            }
            realm.close()
        }
    }
}
