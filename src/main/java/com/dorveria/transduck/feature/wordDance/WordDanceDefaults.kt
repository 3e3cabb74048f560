package com.dorveria.transduck.feature.wordDance

import com.dorveria.transduck.feature.preview.view.adapter.BackgroundChooseAdapter
import com.dorveria.transduck.feature.preview.view.adapter.ColorAdapter
import com.dorveria.transduck.feature.dance.model.JsonWordDance
import com.dorveria.transduck.feature.dance.model.SaveWordDance
import com.dorveria.transduck.feature.dance.model.UpdateWordDance

/**
 * Each fill method mutates its argument in place and only writes fields that are null or empty, so
 * calling one twice changes nothing more.
 */
object WordDanceDefaults {
    fun fillTitles(danceWord: JsonWordDance) {
        fillTitleIfEmptyJson(danceWord)
    }

    fun fillTitlesDraft(danceWord: SaveWordDance) {
        fillTitleIfEmpty(danceWord)
    }

    fun fillTitlesItem(danceWord: UpdateWordDance) {
        fillTitleIfEmptyItem(danceWord)
    }

    fun fillCovers(danceWord: JsonWordDance) {
        fillCoverIfEmptyJson(danceWord)
    }

    fun fillCoversDraft(danceWord: SaveWordDance) {
        fillCoverIfEmpty(danceWord)
    }

    fun fillCoversItem(danceWord: UpdateWordDance) {
        fillCoverIfEmptyItem(danceWord)
    }

    fun fillAudios(danceWord: JsonWordDance) {
        fillAudioIfEmptyJson(danceWord)
    }

    fun fillAudiosDraft(danceWord: SaveWordDance) {
        fillAudioIfEmpty(danceWord)
    }

    fun fillAudiosItem(danceWord: UpdateWordDance) {
        fillAudioIfEmptyItem(danceWord)
    }

    /**
     * Exact, case-sensitive match; null is not published.
     */
    fun isPublished(status: String?) =
        status == "published"

    private fun fillTitleIfEmpty(danceWord: SaveWordDance) {
        danceWord.apply {
            // A color is set only when neither a color nor a background picture is present, so an
            // existing picture keeps the color empty.
            if (backgroundColor.isNullOrEmpty() && backgroundPicPath.isNullOrEmpty()) {
                backgroundColor = defaultTitle()
            }
        }
    }

    private fun fillTitleIfEmptyItem(danceWord: UpdateWordDance) {
        danceWord.apply {
            if (backgroundColor.isNullOrEmpty() && backgroundPicPath.isNullOrEmpty()) {
                backgroundColor = defaultTitle()
            }
        }
    }

    private fun fillTitleIfEmptyJson(danceWord: JsonWordDance) {
        danceWord.apply {
            if (backgroundColor.isNullOrEmpty() && backgroundPicPath.isNullOrEmpty()) {
                backgroundColor = defaultTitle()
            }
        }
    }


    /**
     * First entry of the chooser palette; an empty palette throws IndexOutOfBoundsException.
     */
    private fun defaultTitle() = BackgroundChooseAdapter.colorHexes[0]

    private fun fillCoverIfEmpty(danceWord: SaveWordDance) {
        danceWord.apply {
            // Fills the typeface alias despite the cover naming.
            if (typefaceAlias.isNullOrEmpty()) {
                typefaceAlias = defaultDescription()
            }
        }
    }

    private fun fillCoverIfEmptyItem(danceWord: UpdateWordDance) {
        danceWord.apply {
            if (typefaceAlias.isNullOrEmpty()) {
                typefaceAlias = defaultDescription()
            }
        }
    }

    private fun fillCoverIfEmptyJson(danceWord: JsonWordDance) {
        danceWord.apply {
            if (typefaceAlias.isNullOrEmpty()) {
                typefaceAlias = defaultDescription()
            }
        }
    }

    private fun defaultDescription() = "tehei"

    private fun fillAudioIfEmpty(danceWord: SaveWordDance) {
        danceWord.apply {
            // Fills the text color despite the audio naming.
            if (standardTextColor.isNullOrEmpty()) {
                standardTextColor = defaultCover()
            }
        }
    }

    private fun fillAudioIfEmptyItem(danceWord: UpdateWordDance) {
        danceWord.apply {
            if (standardTextColor.isNullOrEmpty()) {
                standardTextColor = defaultCover()
            }
        }
    }

    private fun fillAudioIfEmptyJson(danceWord: JsonWordDance) {
        danceWord.apply {
            if (standardTextColor.isNullOrEmpty()) {
                standardTextColor = defaultCover()
            }
        }
    }

    /**
     * First entry of the color palette; an empty list throws IndexOutOfBoundsException.
     */
    private fun defaultCover() = ColorAdapter.defaultColors[0]
}
