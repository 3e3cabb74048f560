/*
 * Stores word dance records in a local Realm database and keeps them in step with local edits and
 * server data. Every public method opens a Realm from RealmProvider and returns early when none is
 * available. It then reads and writes inside one transaction that is committed or cancelled,
 * converts the result through WordDanceMapper while the Realm is still open, and closes the Realm.
 * A record is a Project whose options list holds Attribute words and whose category holds the
 * local audio path and file length. syncStatus is LOCAL for locally created records, WEB for
 * server copies, and MODIFIED when a WEB record is edited.
 */
package com.dorveria.transduck.feature.f.cache

import android.content.Context
import android.text.TextUtils
import com.dorveria.transduck.common.time.parseIsoTime
import com.dorveria.transduck.feature.wordDance.SyncState
import com.dorveria.transduck.feature.dance.model.DanceWordSlot
import com.dorveria.transduck.feature.dance.model.JsonWord
import com.dorveria.transduck.feature.dance.model.JsonWordDance
import com.dorveria.transduck.feature.dance.model.SaveWordDance
import com.dorveria.transduck.feature.dance.model.SimpleWordDance
import com.dorveria.transduck.feature.dance.model.UpdateWordDance
import com.dorveria.transduck.feature.dance.model.WordDance
import com.dorveria.transduck.feature.util.FormatUtils
import com.dorveria.transduck.feature.preview.sentence.Sentence
import com.dorveria.transduck.feature.storage.RealmProvider
import com.dorveria.transduck.feature.draft.model.Attribute
import com.dorveria.transduck.feature.draft.model.Category
import com.dorveria.transduck.feature.draft.model.Project
import io.realm.Realm
import io.realm.RealmList
import java.util.Date

/**
 * 词舞本地缓存
 */
object WordDanceCache {

    /**
     * 保存词舞到本地
     */
    fun createWordDance(
        context: Context,
        accountId: String?,
        wordDance: SaveWordDance,
        audioFileLength: Long?
    ): WordDance? {
        // Returns null when no Realm is available. copyToRealmOrUpdate overwrites any stored
        // record with the same primary key. The detail is built before close because a managed
        // object stops being valid once its Realm is closed, and the mapper would then return
        // null.
        val realm = RealmProvider.getRealm(context) ?: return null
        val record = buildWordDance(accountId, wordDance, audioFileLength)
        realm.beginTransaction()
        val realmModel = realm.copyToRealmOrUpdate(record)
        realm.commitTransaction()
        val detail = WordDanceMapper.toWordDanceDetail(realmModel)
        realm.close()
        return detail
    }

    /**
     * Links audio to an existing record and stores its path and file length; nothing is written
     * when the record id is not found. The audio row is chosen in this order: the one already
     * linked, then a Category whose label equals the record id, then a new Category created with
     * the record id as its key.
     */
    fun attachAudio(context: Context, wordDanceId: String, audioPath: String, audioFileLength: Long) {
        val realm = RealmProvider.getRealm(context) ?: return
        realm.beginTransaction()
        val existingRecord = WordDanceMapper.findWordDance(realm, wordDanceId)
        if (existingRecord == null) {
            realm.cancelTransaction()
        } else {
            var audio = existingRecord.category
            if (audio == null) {
                audio = WordDanceMapper.findAudio(realm, wordDanceId)
                if (audio == null) {
                    audio = realm.createObject(Category::class.java, wordDanceId)
                }
                existingRecord.category = audio
            }
            if (audio != null) {
                fillAudio(audio, audioPath, audioFileLength)
            }
            realm.commitTransaction()
        }
        realm.close()
    }

    /**
     * The file length is kept in order, and getValidAudioPath in WordDanceMapper later passes it
     * with the path to AudioValidator before handing the path out.
     */
    private fun fillAudio(audio: Category, audioPath: String, audioFileLength: Long) {
        audio.value = audioPath
        audio.order = audioFileLength
    }

    /**
     * Sets title and videoUrl on the stored record and returns a slot holding its JSON form and
     * current syncStatus. It returns null when the Realm or the record is missing. syncStatus
     * itself is left unchanged here, and the JSON copy is taken before commit while the record is
     * still managed.
     */
    fun updateVideo(context: Context, id: String, title: String, videoUrl: String): DanceWordSlot? {
        var slot: DanceWordSlot? = null
        val realm = RealmProvider.getRealm(context) ?: return null
        realm.beginTransaction()
        val existingRecord = WordDanceMapper.findWordDance(realm, id)
        if (existingRecord == null) {
            realm.cancelTransaction()
        } else {
            existingRecord.title = title
            existingRecord.videoUrl = videoUrl
            val danceWordDance = WordDanceMapper.toJsonWordDance(existingRecord)
            slot = DanceWordSlot()
            slot.dance = danceWordDance
            slot.syncStatus = existingRecord.syncStatus
            realm.commitTransaction()
        }
        realm.close()
        return slot
    }

    /**
     * Gives the account id to every record that has no accountId and is still LOCAL.
     * findWordDances is called with a null account and no publish filter, so only those records
     * match. The transaction is cancelled when nothing matches, so an empty result writes nothing.
     */
    fun updateLocalAccountId(context: Context, accountId: String?) {
        val realm = RealmProvider.getRealm(context) ?: return
        realm.beginTransaction()
        val currentRecords = WordDanceMapper.findWordDances(
            realm,
            null,
            null,
            arrayOf(SyncState.LOCAL.ordinal)
        )
        if (currentRecords.isValid() && !currentRecords.isEmpty()) {
            for (record in currentRecords) {
                record.accountId = accountId
            }
            realm.commitTransaction()
        } else {
            realm.cancelTransaction()
        }
        realm.close()
    }

    /**
     * Writes a server copy into the cache and creates the record when its id is new. Returns null
     * without opening a transaction when the Realm is missing or the id is null or empty. Scalar
     * fields go first, then the audio link, then the word list, and the summary is read after
     * commit but before close.
     */
    fun saveJsonWordDance(context: Context, jsonWordDance: JsonWordDance): SimpleWordDance? {
        var snapshot: SimpleWordDance? = null
        val realm = RealmProvider.getRealm(context)
        val wordDanceId = jsonWordDance.id
        if (realm == null || wordDanceId == null || wordDanceId.isEmpty()) {
            return null
        }
        realm.beginTransaction()
        var existingRecord = WordDanceMapper.findWordDance(realm, wordDanceId)
        if (existingRecord == null) {
            existingRecord = realm.createObject(Project::class.java, wordDanceId)
        }
        copyFromJson(existingRecord, jsonWordDance)
        updateAudioUrl(existingRecord, jsonWordDance.audioUrl)
        updateWordList(realm, existingRecord, jsonWordDance.wordList)
        realm.commitTransaction()
        snapshot = WordDanceMapper.toWordDanceSummary(existingRecord)
        realm.close()
        return snapshot
    }

    /**
     * Applies local edits to an existing record. When the id is not found, the transaction is
     * cancelled and toWordDanceSummary(null) makes the result null.
     */
    fun updateWordDance(context: Context, wordDance: UpdateWordDance): SimpleWordDance? {
        var snapshot: SimpleWordDance? = null
        val realm = RealmProvider.getRealm(context)
        val wordDanceId = wordDance.id
        if (realm == null) {
            return null
        }
        realm.beginTransaction()
        val existingRecord = WordDanceMapper.findWordDance(realm, wordDanceId)
        if (existingRecord == null) {
            realm.cancelTransaction()
        } else {
            copyFromWordDance(existingRecord, wordDance)
            updatePreviewWords(realm, existingRecord, wordDance.sentenceList)
            realm.commitTransaction()
        }
        snapshot = WordDanceMapper.toWordDanceSummary(existingRecord)
        realm.close()
        return snapshot
    }

    /**
     * updateDate is set to the current time on each edit. A WEB record becomes MODIFIED, while
     * LOCAL and MODIFIED records keep their status. A null wordDance sets every copied field to
     * null.
     */
    private fun copyFromWordDance(existingRecord: Project?, wordDance: UpdateWordDance?) {
        existingRecord?.apply {
            updateDate = Date()
            duration = wordDance?.duration
            backgroundColor = wordDance?.backgroundColor
            backgroundPicPath = wordDance?.backgroundPicPath
            typefaceAlias = wordDance?.typefaceAlias
            standardTextColor = wordDance?.standardTextColor
            plainText = wordDance?.plainText
            if (syncStatus == SyncState.WEB.ordinal) {
                syncStatus = SyncState.MODIFIED.ordinal
            }
        }
    }

    /**
     * createDate and updateDate are replaced only when parseIsoTime gives a value, so a missing or
     * unparsable date keeps what the record already held. The record always ends as WEB, even when
     * it was MODIFIED locally.
     */
    private fun copyFromJson(existingRecord: Project?, danceWordDance: JsonWordDance) {
        existingRecord?.apply {
            accountId = danceWordDance.accountId
            publishStatus = danceWordDance.publishStatus
            title = danceWordDance.title
            videoUrl = danceWordDance.videoUrl
            val createTime = parseIsoTime(danceWordDance.createDate)
            if (createTime != null) {
                createDate = Date(createTime)
            }
            val updateTime = parseIsoTime(danceWordDance.updateDate)
            if (updateTime != null) {
                updateDate = Date(updateTime)
            }
            updateDateMicroSeconds = danceWordDance.updateDateMicroSeconds
            duration = danceWordDance.duration
            backgroundColor = danceWordDance.backgroundColor
            backgroundPicPath = danceWordDance.backgroundPicPath
            typefaceAlias = danceWordDance.typefaceAlias
            standardTextColor = danceWordDance.standardTextColor
            plainText = danceWordDance.plainText
            xfResult = danceWordDance.xfResult
            syncStatus = SyncState.WEB.ordinal
        }
    }

    private fun updateAudioUrl(existingRecord: Project?, audioUrl: String?) {
        var changed = false
        // A null or empty URL counts as a change even when audioUrl was already null, so any
        // linked audio is unlinked on every such call.
        if (audioUrl == null || audioUrl.isEmpty()) {
            existingRecord?.audioUrl = null
            changed = true
        } else if (audioUrl != existingRecord?.audioUrl) {
            existingRecord?.audioUrl = audioUrl
            changed = true
        }
        // When the URL changes, the old audio row is unlinked. It is deleted only when no record
        // links to it any more (items is null or empty).
        if (changed) {
            val audio = existingRecord?.category
            if (audio != null) {
                existingRecord?.category = null
                if (audio.items.isNullOrEmpty()) {
                    audio.deleteFromRealm()
                }
            }
        }
    }

    /**
     * Replaces the record's word list from editor sentences, keeping their order. Each sentence is
     * matched to a stored word or made into a new one, and old words that were not matched are
     * deleted. A null or empty list deletes all old words and leaves options null.
     */
    private fun updatePreviewWords(realm: Realm, existingRecord: Project?, previewWords: List<Sentence>?) {
        val existingWords = existingRecord?.options
        var updatedWords: RealmList<Attribute>? = null
        if (previewWords != null && previewWords.isNotEmpty()) {
            val keepingIds = ArrayList<String>()
            updatedWords = RealmList<Attribute>()
            for (previewWord in previewWords) {
                val word = createOrFindWord(realm, previewWord, keepingIds)
                updatedWords.add(word)
            }
            deleteRemovedWords(existingWords, keepingIds)
        } else if (existingWords != null) {
            existingWords.deleteAllFromRealm()
        }
        existingRecord?.options = updatedWords
    }

    /**
     * Does the same replacement as updatePreviewWords, but from server words. A word with a null
     * or empty id is skipped and is left out of the new list.
     */
    private fun updateWordList(realm: Realm, existingRecord: Project?, jsonWordList: List<JsonWord>?) {
        val existingWords = existingRecord?.options
        var updatedWords: RealmList<Attribute>? = null
        if (jsonWordList != null && jsonWordList.isNotEmpty()) {
            val keepingIds = ArrayList<String>()
            updatedWords = RealmList<Attribute>()
            for (jsonWord in jsonWordList) {
                val word = createOrFindWord(realm, jsonWord, keepingIds)
                if (word != null) {
                    updatedWords.add(word)
                }
            }
            deleteRemovedWords(existingWords, keepingIds)
        } else if (existingWords != null) {
            existingWords.deleteAllFromRealm()
        }
        existingRecord?.options = updatedWords
    }

    /**
     * Finds a stored word whose title equals the sentence id, updates it and adds that title to
     * keepingIds. When the id is empty or matches no word, a word with a fresh UUID key is
     * created, so the sentence's own id is not kept. The lookup covers every word in the Realm,
     * not just this record's list.
     */
    private fun createOrFindWord(realm: Realm, previewWord: Sentence, keepingIds: ArrayList<String>): Attribute {
        var word: Attribute?
        val wordId = previewWord.id
        if (wordId == null || TextUtils.isEmpty(wordId)) {
            word = createWord(realm, previewWord)
        } else {
            word = findWordById(realm, wordId)
            if (word == null) {
                word = createWord(realm, previewWord)
            } else {
                copyPreviewWord(word, previewWord)
                word.title?.let { keepingIds.add(it) }
            }
        }
        return word
    }

    /**
     * A server word that is not found is created with its own id as key, and its fields are copied
     * on both paths. Only words that already existed go into keepingIds; new ones were never in
     * the old list, so deletion cannot reach them.
     */
    private fun createOrFindWord(realm: Realm, jsonWord: JsonWord, keepingIds: ArrayList<String>): Attribute? {
        var word: Attribute? = null
        val wordId = jsonWord.id
        if (wordId != null && wordId.isNotEmpty()) {
            word = findWordById(realm, wordId)
            if (word == null) {
                word = realm.createObject(Attribute::class.java, wordId)
            } else {
                keepingIds.add(wordId)
            }
            word?.let { copyJsonWord(it, jsonWord) }
        }
        return word
    }

    private fun findWordById(realm: Realm, wordId: String): Attribute? {
        return realm.where(Attribute::class.java).equalTo("title", wordId).findFirst()
    }

    private fun createWord(realm: Realm, previewWord: Sentence): Attribute {
        // Fields are set the same way as in copyPreviewWord and buildWord, so a change to one
        // mapping needs the same change in the others.
        val word = realm.createObject(Attribute::class.java, FormatUtils.generateUuid())
        word.summary = previewWord.text
        word.path = previewWord.errorContent
        word.startTime = previewWord.start
        word.endTime = previewWord.end
        word.enabled = previewWord.isMajor
        word.url = previewWord.majorTextColor
        word.count = previewWord.rotateType
        return word
    }

    private fun copyPreviewWord(word: Attribute, previewWord: Sentence) {
        word.apply {
            this.summary = previewWord.text
            this.path = previewWord.errorContent
            this.startTime = previewWord.start
            this.endTime = previewWord.end
            this.enabled = previewWord.isMajor
            this.url = previewWord.majorTextColor
            this.count = previewWord.rotateType
        }
    }

    private fun copyJsonWord(word: Attribute, jsonWord: JsonWord) {
        word.apply {
            this.summary = jsonWord.text
            this.path = jsonWord.errorContent
            this.startTime = jsonWord.start
            this.endTime = jsonWord.end
            this.enabled = jsonWord.isMajor
            this.count = jsonWord.rotateType
            this.url = jsonWord.majorTextColor
        }
    }

    /**
     * Deletes words from the old list whose title is not in keepingIds. The query runs only when
     * fewer ids are kept than the old list holds, so the check compares counts, not ids. For
     * example, an old list of three words with two matched ids gives 2 < 3, and the one unmatched
     * word is deleted from the Realm.
     */
    private fun deleteRemovedWords(existingWords: RealmList<Attribute>?, keepingIds: List<String>) {
        val len = existingWords?.size ?: 0
        val count = keepingIds.size
        if (existingWords != null && count < len) {
            val query = existingWords.where().beginGroup()
                .not()
                .`in`("title", keepingIds.toTypedArray())
                .endGroup()
            val itemsToRemove = query.findAll()
            if (!itemsToRemove.isEmpty()) {
                itemsToRemove.deleteAllFromRealm()
            }
        }
    }

    /**
     * 构建本地词舞记录
     */
    private fun buildWordDance(accountId: String?, wordDance: SaveWordDance, audioFileLength: Long?): Project {
        // The audio key becomes the record key and, below, the audio row key. Both dates share the
        // same moment, and the record starts as LOCAL.
        val record = Project(wordDance.audioKey)
        val now = Date()
        record.createDate = now
        record.updateDate = now
        record.duration = wordDance.duration
        record.backgroundColor = wordDance.backgroundColor
        record.backgroundPicPath = wordDance.backgroundPicPath
        record.typefaceAlias = wordDance.typefaceAlias
        record.standardTextColor = wordDance.standardTextColor
        record.accountId = accountId
        record.audioUrl = wordDance.audioUrl
        record.plainText = wordDance.plainText
        record.xfResult = wordDance.xfResult
        record.syncStatus = SyncState.LOCAL.ordinal
        record.publishStatus = wordDance.publishStatus

        val audioPath = wordDance.audioPath
        // Audio is attached only when both a non-empty path and a file length are given.
        if (audioPath != null && audioPath.isNotEmpty() && audioFileLength != null) {
            val audio = Category(wordDance.audioKey)
            fillAudio(audio, audioPath, audioFileLength)
            record.category = audio
        }

        var words: RealmList<Attribute>? = null
        val sentenceList = wordDance.sentenceList
        if (sentenceList != null && !sentenceList.isEmpty()) {
            words = RealmList<Attribute>()
            // Word ids are built from record.name and the sentence position. A null sentence is
            // skipped without shifting the index, so for sentences [a, null, c] the ids end in _0
            // and _2.
            for (index in sentenceList.indices) {
                val sentence = sentenceList[index]
                val word = buildWord(sentence, index, record.name)
                word?.let { words.add(it) }
            }
        }
        // options stays null rather than empty when there are no sentences.
        record.options = words
        return record
    }

    /**
     * 构建词
     */
    private fun buildWord(sentence: Sentence?, index: Int, danceId: String?): Attribute? {
        if (sentence == null) {
            return null
        }
        val wordId = buildWordId(danceId, index)
        val word = Attribute(wordId)
        word.summary = sentence.text
        word.path = sentence.errorContent
        word.startTime = sentence.start
        word.endTime = sentence.end
        word.enabled = sentence.isMajor
        word.url = sentence.majorTextColor
        word.count = sentence.rotateType
        return word
    }

    private fun buildWordId(danceId: String?, index: Int): String {
        // Kotlin string concatenation turns a null danceId into the text null, giving for example
        // null_0.
        return danceId + "_" + index
    }
}
