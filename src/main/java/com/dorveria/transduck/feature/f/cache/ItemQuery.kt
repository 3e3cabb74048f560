/*
 * Reads word-dance projects from Realm and turns them into model objects through WordDanceMapper
 * before the Realm is closed. Each public method opens the default Realm via RealmProvider,
 * queries it, copies results into a new list or value, and closes the Realm before returning. When
 * no Realm is available, it returns an empty list or null. Queries filter by user id and by
 * SyncState ordinals, so paging, modified, local and deleted lookups each get their own subset.
 */
package com.dorveria.transduck.feature.f.cache

import android.content.Context
import com.dorveria.transduck.feature.wordDance.SyncState
import com.dorveria.transduck.feature.dance.model.JsonWordDance
import com.dorveria.transduck.feature.dance.model.LatestUpdateDateInfo
import com.dorveria.transduck.feature.dance.model.SimpleWordDance
import com.dorveria.transduck.feature.dance.model.WordDance
import com.dorveria.transduck.feature.storage.RealmProvider
import com.dorveria.transduck.feature.draft.model.Project
import io.realm.RealmResults
import io.realm.Sort

object ItemQuery {

    /**
     * Pages over items whose status is LOCAL, WEB or MODIFIED, so DELETED_WITHOUT_SYNC items never
     * appear. Example: with 25 matches, offset 20 and limit 10 give endIndex 25 and five items. An
     * offset of 25 or more, or a limit of 0 (endIndex 20, not above offset), gives an empty list.
     */
    fun queryPage(context: Context, userId: String?, publishStatus: String?, offset: Int, limit: Int): List<SimpleWordDance> {
        val ret = mutableListOf<SimpleWordDance>()
        RealmProvider.getRealm(context)?.let { realm ->
            val syncStates = arrayOf(SyncState.LOCAL.ordinal, SyncState.WEB.ordinal, SyncState.MODIFIED.ordinal)
            val items = WordDanceMapper.findWordDances(realm, userId, publishStatus, syncStates)
            val count = items.size
            if (count > 0 && offset < count) {
                // 获取到包括offset在内部的limit个数据
                val endIndex = Math.min(count, offset + limit)
                // endIndex不超过结果总数
                if (endIndex > offset) {
                    fillPage(items, ret, offset, endIndex)
                }
            }
            realm.close()
        }
        return ret
    }

    /**
     * Finds this user's WEB-status project with the latest updateDate and copies both date fields
     * into a new object. It returns null when there is none or the object is no longer valid.
     */
    fun findWebItem(context: Context, userId: String?): LatestUpdateDateInfo? {
        var dateInfo: LatestUpdateDateInfo? = null
        RealmProvider.getRealm(context)?.let { realm ->
            val query = realm.where(Project::class.java)
            val item = query.equalTo("accountId", userId)
                    .equalTo("syncStatus", SyncState.WEB.ordinal)
                    .sort("updateDate", Sort.DESCENDING)
                    .findFirst()
            if (item != null && item.isValid) {
                dateInfo = LatestUpdateDateInfo(item.updateDate, item.updateDateMicroSeconds)
            }
            realm.close()
        }
        return dateInfo
    }

    fun findModified(context: Context, userId: String?): List<JsonWordDance> {
        val ret = mutableListOf<JsonWordDance>()
        RealmProvider.getRealm(context)?.let { realm ->
            val items = WordDanceMapper.findWordDances(realm, userId, null, arrayOf(SyncState.MODIFIED.ordinal))
            fillItems(items, ret)
            realm.close()
        }
        return ret
    }

    fun findLocal(context: Context, userId: String?): List<JsonWordDance> {
        val ret = mutableListOf<JsonWordDance>()
        RealmProvider.getRealm(context)?.let { realm ->
            val items = WordDanceMapper.findWordDances(realm, userId, null, arrayOf(SyncState.LOCAL.ordinal))
            fillItems(items, ret)
            realm.close()
        }
        return ret
    }

    /**
     * mapNotNullTo drops projects the mapper returns null for, so the list can be shorter than the
     * result set.
     */
    private fun fillItems(items: RealmResults<Project>, ret: MutableList<JsonWordDance>) {
        items.mapNotNullTo(ret) { project -> WordDanceMapper.toJsonWordDance(project) }
    }

    private fun fillPage(items: RealmResults<Project>, ret: MutableList<SimpleWordDance>, offset: Int, endIndex: Int) {
        (offset until endIndex).mapNotNullTo(ret) { i ->
            WordDanceMapper.toWordDanceSummary(items[i])
        }
    }

    /**
     * Collects the names of DELETED_WITHOUT_SYNC projects, leaving out null and empty names.
     */
    fun findDeletedIds(context: Context, userId: String?): List<String> {
        val ret = mutableListOf<String>()
        RealmProvider.getRealm(context)?.let { realm ->
            val items = WordDanceMapper.findWordDances(realm, userId, null, arrayOf(SyncState.DELETED_WITHOUT_SYNC.ordinal))
            items.mapNotNullTo(ret) {
                it.name?.takeIf { it.isNotEmpty() }
            }
            realm.close()
        }
        return ret
    }

    /**
     * The return inside let leaves findItem only after the Realm is closed. A missing item and an
     * unavailable Realm both yield null.
     */
    fun findItem(context: Context, id: String): WordDance? {
        return RealmProvider.getRealm(context)?.let {
            val item = WordDanceMapper.findWordDance(it, id)
            val ret = item?.let { WordDanceMapper.toWordDanceDetail(it) }
            it.close()
            return ret
        }
    }
}
