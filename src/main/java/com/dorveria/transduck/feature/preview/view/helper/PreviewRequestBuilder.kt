package com.dorveria.transduck.feature.preview.view.helper

import android.graphics.Bitmap
import com.dorveria.transduck.feature.dance.model.SaveWordDance
import com.dorveria.transduck.feature.dance.model.UpdateWordDance
import com.dorveria.transduck.feature.dance.model.WordDance
import com.dorveria.transduck.feature.preview.edit.SentenceFormatter
import com.dorveria.transduck.feature.preview.view.adapter.BackgroundChooseAdapter
import com.dorveria.transduck.feature.preview.view.adapter.ColorAdapter

/**
 * @description 构造Preview场景请求的Helper类
 */
class PreviewRequestBuilder {

    var work: WordDance? = null
    var bitmap: Bitmap? = null

    /**
     * 构造一个虚假的wordDance作为默认值
     */
    fun initSampleWork() {
        // The placeholder uses the first background color, the "tehei" typeface and the first
        // default text color, so a preview can render before any real work is set.
        val sampleWork = WordDance("")
        sampleWork.backgroundColor = BackgroundChooseAdapter.colorHexes[0]
        sampleWork.typefaceAlias = "tehei"
        sampleWork.standardTextColor = ColorAdapter.defaultColors[0]
        work = sampleWork
    }

    /**
     * 从SentenceList构造业务请求
     */
    fun buildWorkRequest(workId: String): UpdateWordDance {
        // The request copies the current work's fields; if work is null, every copied field is
        // null.
        val updateWordDance = UpdateWordDance(workId)
        val sentenceList = work?.sentenceList
        updateWordDance.sentenceList = sentenceList
        updateWordDance.plainText = SentenceFormatter.joinSentences(sentenceList, " ")
        // Duration is the end time of the last sentence, so this throws if work or its sentence
        // list is null; an empty list gives no duration.
        updateWordDance.duration = sentenceList!!.lastOrNull()?.end
        updateWordDance.backgroundColor = work?.backgroundColor
        updateWordDance.backgroundPicPath = work?.backgroundPicPath
        updateWordDance.typefaceAlias = work?.typefaceAlias
        updateWordDance.standardTextColor = work?.standardTextColor

        return updateWordDance
    }


    /**
     * 从SentenceList构造音频请求
     */
    fun buildAudioRequest(audioKey: String, audioUrl: String): SaveWordDance {
        val saveWordDance = SaveWordDance(audioKey)
        val sentenceList = work?.sentenceList
        saveWordDance.sentenceList = sentenceList
        saveWordDance.plainText = SentenceFormatter.joinSentences(sentenceList,
                " ")
        // Same rule as the work request: the last sentence's end time is the duration; a null list
        // fails here, and an empty one gives no duration.
        saveWordDance.duration = sentenceList!!.lastOrNull()?.end
        saveWordDance.backgroundColor = work?.backgroundColor
        saveWordDance.backgroundPicPath = work?.backgroundPicPath
        saveWordDance.typefaceAlias = work?.typefaceAlias
        saveWordDance.standardTextColor = work?.standardTextColor
        saveWordDance.audioPath = work?.audioPath
        // The URL comes from the caller, while the audio path is taken from the current work.
        saveWordDance.audioUrl = audioUrl

        return saveWordDance
    }

    /**
     * 释放资源操作
     */
    fun release() {
        // The reference is cleared only when this call recycles the bitmap; a bitmap that was
        // already recycled stays assigned.
        bitmap?.let {
            if (!it.isRecycled) {
                it.recycle()
                bitmap = null
            }
        }
        work = null
    }

    companion object {
    }
}
