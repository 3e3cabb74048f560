/*
 * Routes word-dance storage calls to WordDanceCache, ItemQuery and ItemDeleter. Most calls first
 * resolve the current account id from AudioValidator. Writes from createPrivate, update and
 * createFromJson first run the matching WordDanceDefaults fills on the object itself. The fills
 * must come before the cache call, because the cache receives that same filled object. Cache
 * results that can be null are unwrapped with !!, so a null result surfaces as a
 * NullPointerException to the caller.
 */
package com.dorveria.transduck.feature.wordDance

import android.content.Context
import com.dorveria.transduck.feature.storage.RealmProvider
import com.dorveria.transduck.feature.f.cache.ItemDeleter
import com.dorveria.transduck.feature.f.cache.ItemQuery
import com.dorveria.transduck.feature.f.cache.WordDanceCache
import com.dorveria.transduck.feature.dance.model.DanceWordSlot
import com.dorveria.transduck.feature.dance.model.JsonWordDance
import com.dorveria.transduck.feature.dance.model.LatestUpdateDateInfo
import com.dorveria.transduck.feature.dance.model.SaveWordDance
import com.dorveria.transduck.feature.dance.model.SimpleWordDance
import com.dorveria.transduck.feature.dance.model.UpdateWordDance
import com.dorveria.transduck.feature.dance.model.WordDance
import com.dorveria.transduck.feature.util.AudioValidator

object WordDanceRepository {
    /**
     * Fills defaults and forces publishStatus to "private" on the caller's own instance, so the
     * caller sees those changes too.
     */
    fun createPrivate(context: Context, wordDance: SaveWordDance): WordDance {
        WordDanceDefaults.fillBackgroundColorDraft(wordDance)
        WordDanceDefaults.fillTypefaceAliasDraft(wordDance)
        WordDanceDefaults.fillTextColorDraft(wordDance)
        wordDance.publishStatus = "private"
        val accountId = AudioValidator.getAccountId()
        // The length of the audio file at audioPath is passed with the account id to the cache.
        val fileLength = AudioValidator.getFileLength(wordDance.audioPath)
        return WordDanceCache.createWordDance(context, accountId, wordDance, fileLength)!!
    }

    fun initCache(context: Context) {
        RealmProvider.initRealm(context)
    }

    /**
     * Passes a null status, while the next two methods pass "published" and "private". How null
     * and the page numbers are read is decided in ItemQuery.queryPage.
     */
    fun listAll(context: Context, currentPage: Int, pageSize: Int): List<SimpleWordDance> {
        val accountId = AudioValidator.getAccountId()
        return ItemQuery.queryPage(context, accountId, null, currentPage, pageSize)
    }

    fun listPublished(context: Context, currentPage: Int, pageSize: Int): List<SimpleWordDance> {
        val accountId = AudioValidator.getAccountId()
        return ItemQuery.queryPage(context, accountId, "published", currentPage, pageSize)
    }

    fun listPrivate(context: Context, currentPage: Int, pageSize: Int): List<SimpleWordDance> {
        val accountId = AudioValidator.getAccountId()
        return ItemQuery.queryPage(context, accountId, "private", currentPage, pageSize)
    }

    /**
     * Lookup by id alone, without the account id. A missing item yields null rather than an
     * exception.
     */
    fun findById(context: Context, id: String): WordDance? {
        return ItemQuery.findItem(context, id)
    }

    /**
     * Runs the same three fills as createPrivate but leaves the publish status as given. A null
     * result from updateWordDance throws through !!.
     */
    fun update(context: Context, wordDance: UpdateWordDance): SimpleWordDance {
        WordDanceDefaults.fillBackgroundColorItem(wordDance)
        WordDanceDefaults.fillTypefaceAliasItem(wordDance)
        WordDanceDefaults.fillTextColorItem(wordDance)
        return WordDanceCache.updateWordDance(context, wordDance)!!
    }

    fun attachAudio(context: Context, wordDanceId: String, audioPath: String) {
        val fileLength = AudioValidator.getFileLength(audioPath)
        // When getFileLength returns null the call does nothing, so an unreadable audio file is
        // silently not attached.
        if (fileLength != null) {
            WordDanceCache.attachAudio(context, wordDanceId, audioPath, fileLength)
        }
    }

    /**
     * A null result from updateVideo throws through !! instead of reaching the caller.
     */
    fun addVideo(context: Context, id: String, title: String, videoUrl: String): DanceWordSlot {
        return WordDanceCache.updateVideo(context, id, title, videoUrl)!!
    }

    /**
     * Hands the current account id to updateLocalAccountId. The return only forwards that call's
     * Unit result.
     */
    fun moveLocalWordDancesToAccount(context: Context) {
        val accountId = AudioValidator.getAccountId()
        return WordDanceCache.updateLocalAccountId(context, accountId)
    }

    /**
     * Fills defaults in place on the parsed object before saving. Unlike createPrivate, it sets no
     * publish status and does not read the audio file length.
     */
    fun createFromJson(context: Context, jsonWordDance: JsonWordDance): SimpleWordDance {
        WordDanceDefaults.fillBackgroundColor(jsonWordDance)
        WordDanceDefaults.fillTypefaceAlias(jsonWordDance)
        WordDanceDefaults.fillTextColor(jsonWordDance)
        return WordDanceCache.saveJsonWordDance(context, jsonWordDance)!!
    }

    /**
     * Like markDeleted below, this passes only the id, with no account id, unlike the list
     * queries.
     */
    fun deleteById(context: Context, id: String) {
        ItemDeleter.deleteItem(context, id)
    }

    fun markDeleted(context: Context, id: String) {
        ItemDeleter.markDeleted(context, id)
    }

    /**
     * This method and the next three all scope their query to the current account id.
     */
    fun listDeletedIds(context: Context): List<String> {
        val accountId = AudioValidator.getAccountId()
        return ItemQuery.findDeletedIds(context, accountId)
    }

    fun listModifiedJsonWordDances(context: Context): List<JsonWordDance> {
        val accountId = AudioValidator.getAccountId()
        return ItemQuery.findModified(context, accountId)
    }

    fun listLocalJsonWordDances(context: Context): List<JsonWordDance> {
        val accountId = AudioValidator.getAccountId()
        return ItemQuery.findLocal(context, accountId)
    }

    /**
     * Passes findWebItem's nullable result straight through, so callers must handle null.
     */
    fun getLatestUpdateDate(context: Context): LatestUpdateDateInfo? {
        val accountId = AudioValidator.getAccountId()
        return ItemQuery.findWebItem(context, accountId)
    }
}
