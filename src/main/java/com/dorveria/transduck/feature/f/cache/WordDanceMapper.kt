/*
 * Converts cached Realm records into the app's model objects and holds the queries that
 * WordDanceCache uses to find them. The converters read a Project and its options list of
 * Attribute words into a list summary, an editor detail with sentences, or a JSON form. Each
 * converter returns null for a null record or one whose isValid() is false, so callers must
 * convert while their Realm is open. Words map field by field: title to id, summary to text,
 * startTime and endTime to start and end, enabled to isMajor, url to majorTextColor, path to
 * errorContent and count to rotateType.
 */
package com.dorveria.transduck.feature.f.cache

import com.dorveria.transduck.feature.wordDance.WordDanceDefaults
import com.dorveria.transduck.feature.dance.model.JsonWord
import com.dorveria.transduck.feature.dance.model.JsonWordDance
import com.dorveria.transduck.feature.dance.model.SimpleWordDance
import com.dorveria.transduck.feature.dance.model.WordDance
import com.dorveria.transduck.feature.util.AudioValidator
import com.dorveria.transduck.feature.util.FormatUtils
import com.dorveria.transduck.feature.preview.sentence.Sentence
import com.dorveria.transduck.feature.draft.model.Attribute
import com.dorveria.transduck.feature.draft.model.Category
import com.dorveria.transduck.feature.draft.model.Project
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort

/**
 * Realm ORM 映射工具
 */
object WordDanceMapper {

    /**
     * Null for a null record or when isValid() is not true.
     */
    fun toWordDanceSummary(record: Project?): SimpleWordDance? {
        var summary: SimpleWordDance? = null
        if (record?.isValid() == true) {
            // isPublished is derived from publishStatus by WordDanceDefaults, and the date and
            // duration are turned into formatted text.
            summary = SimpleWordDance(record.name)
            summary.formattedUpdateDate = FormatUtils.formatDate(record.updateDate)
            summary.formattedDuration = FormatUtils.formatDuration(record.duration)
            summary.summary = record.plainText
            summary.title = record.title
            summary.isPublished = WordDanceDefaults.isPublished(record.publishStatus)
        }
        return summary
    }

    fun toWordDanceDetail(record: Project?): WordDance? {
        var detail: WordDance? = null
        // A record without a name also yields null. sentenceList is never null: it is empty when
        // the record has no valid words.
        if (record?.isValid() == true) {
            val danceId = record.name
            if (danceId != null) {
                detail = WordDance(danceId)
                detail.backgroundColor = record.backgroundColor
                detail.backgroundPicPath = record.backgroundPicPath
                detail.typefaceAlias = record.typefaceAlias
                detail.standardTextColor = record.standardTextColor
                detail.audioPath = getValidAudioPath(record)
                detail.audioUrl = record.audioUrl
                detail.createDate = record.createDate
                detail.isPublished = WordDanceDefaults.isPublished(record.publishStatus)
                detail.sentenceList = toPreviewWords(record.options)
            }
        }
        return detail
    }

    /**
     * The stored path is returned only if AudioValidator accepts it together with its stored file
     * length (order); otherwise it is null.
     */
    private fun getValidAudioPath(record: Project?): String? {
        var audioPath: String? = null
        if (record?.isValid() == true) {
            val audio = record.category
            if (audio != null) {
                val key = audio.value
                // A null answer from the validator counts as a mismatch because of the == true
                // comparison.
                audioPath = if (AudioValidator.isFileSizeMatch(key, audio.order) == true) {
                    key
                } else {
                    null
                }
            }
        }
        return audioPath
    }

    fun toJsonWordDance(record: Project?): JsonWordDance? {
        // Copies the content fields and words, but not the dates, accountId, publishStatus or
        // syncStatus. wordList is null when the record has no words.
        if (record?.isValid() == true) {
            val danceWordDance = JsonWordDance(record.name)
            danceWordDance.duration = record.duration
            danceWordDance.backgroundColor = record.backgroundColor
            danceWordDance.backgroundPicPath = record.backgroundPicPath
            danceWordDance.typefaceAlias = record.typefaceAlias
            danceWordDance.standardTextColor = record.standardTextColor
            danceWordDance.audioUrl = record.audioUrl
            danceWordDance.plainText = record.plainText
            danceWordDance.xfResult = record.xfResult
            danceWordDance.title = record.title
            danceWordDance.videoUrl = record.videoUrl
            danceWordDance.wordList = toJsonWordList(record.options, record.name)
            return danceWordDance
        }
        return null
    }

    private fun toJsonWordList(options: RealmList<Attribute>?, danceId: String?): List<JsonWord>? {
        var words: ArrayList<JsonWord>? = null
        // Returns null rather than an empty list when there are no options, and leaves out invalid
        // words.
        if (options != null && !options.isEmpty()) {
            words = ArrayList()
            for (option in options) {
                val word = toJsonWord(option, danceId)
                if (word != null) {
                    words.add(word)
                }
            }
        }
        return words
    }

    private fun toJsonWord(option: Attribute?, danceId: String?): JsonWord? {
        if (option?.isValid() != true) {
            return null
        }
        // Every word carries the record name as its recordId.
        val word = JsonWord(option.title)
        word.recordId = danceId
        word.start = option.startTime
        word.end = option.endTime
        word.text = option.summary
        word.isMajor = option.enabled
        word.majorTextColor = option.url
        word.errorContent = option.path
        word.rotateType = option.count
        return word
    }

    private fun toPreviewWords(options: RealmList<Attribute>?): ArrayList<Sentence> {
        val words = ArrayList<Sentence>()
        if (options != null && options.isValid() && !options.isEmpty()) {
            for (option in options) {
                val word = toPreviewWord(option)
                if (word != null) {
                    words.add(word)
                }
            }
        }
        return words
    }

    private fun toPreviewWord(option: Attribute?): Sentence? {
        var sentence: Sentence? = null
        if (option?.isValid() == true) {
            val text = option.summary
            // Missing values fall back to 0 for the times and rotateType, false for isMajor and an
            // empty string for the color. text, errorContent and id may stay null.
            val start = option.startTime ?: 0L
            val end = option.endTime ?: 0L
            val isMajor = option.enabled ?: false
            val errorContent = option.path
            val id = option.title
            val majorTextColor = option.url ?: ""
            val rotateType = option.count ?: 0
            // The arguments are positional in this order: id, text, start, end, isMajor,
            // majorTextColor, errorContent, rotateType.
            sentence = Sentence(id, text, start, end, isMajor, majorTextColor, errorContent, rotateType)
        }
        return sentence
    }

    fun findWordDance(realm: Realm, id: String): Project? {
        // Records are matched on name, and the first match is returned.
        return realm.where(Project::class.java).equalTo("name", id).findFirst()
    }

    fun findAudio(realm: Realm, id: String): Category? {
        // Audio rows are matched on label, which attachAudio compares with the record id.
        return realm.where(Category::class.java).equalTo("label", id).findFirst()
    }

    fun findWordDances(
        realm: Realm, accountId: String?, publishStatus: String?, syncStatusArray: Array<Int>
    ): RealmResults<Project> {
        // Filters on accountId equality, where a null account matches records whose accountId is
        // null. publishStatus is added only when it is non-empty, syncStatus must be one of the
        // given ordinals, and the newest updateDate comes first.
        val query = queryByAccountId(realm, accountId)
        if (publishStatus != null && publishStatus.isNotEmpty()) {
            query.equalTo("publishStatus", publishStatus)
        }
        query.`in`("syncStatus", syncStatusArray)
        // RealmQuery methods change the query in place, so the returned value can be ignored.
        sortByUpdateDate(query)
        return query.findAll()
    }

    private fun sortByUpdateDate(query: RealmQuery<Project>): RealmQuery<Project> {
        return query.sort("updateDate", Sort.DESCENDING)
    }

    private fun queryByAccountId(realm: Realm, accountId: String?): RealmQuery<Project> {
        return realm.where(Project::class.java).equalTo("accountId", accountId)
    }
}
