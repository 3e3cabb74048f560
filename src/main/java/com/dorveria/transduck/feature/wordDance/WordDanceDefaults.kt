/*
 * Fills missing display fields on the three word-dance model types, with each public method
 * passing its object to a private helper for that type. Background color is set only when both the
 * color and the picture path are null or empty, so an item with a picture keeps its blank color.
 * Typeface alias and text color are set whenever they are null or empty. The defaults come from
 * index 0 of the adapters' color lists and from a fixed alias. Values that are already present are
 * never overwritten.
 */
package com.dorveria.transduck.feature.wordDance

import com.dorveria.transduck.feature.preview.view.adapter.BackgroundChooseAdapter
import com.dorveria.transduck.feature.preview.view.adapter.ColorAdapter
import com.dorveria.transduck.feature.dance.model.JsonWordDance
import com.dorveria.transduck.feature.dance.model.SaveWordDance
import com.dorveria.transduck.feature.dance.model.UpdateWordDance

object WordDanceDefaults {
    fun fillBackgroundColor(danceWord: JsonWordDance) {
        fillBackgroundColorIfEmptyJson(danceWord)
    }

    fun fillBackgroundColorDraft(danceWord: SaveWordDance) {
        fillBackgroundColorIfEmpty(danceWord)
    }

    fun fillBackgroundColorItem(danceWord: UpdateWordDance) {
        fillBackgroundColorIfEmptyItem(danceWord)
    }

    fun fillTypefaceAlias(danceWord: JsonWordDance) {
        fillTypefaceAliasIfEmptyJson(danceWord)
    }

    fun fillTypefaceAliasDraft(danceWord: SaveWordDance) {
        fillTypefaceAliasIfEmpty(danceWord)
    }

    fun fillTypefaceAliasItem(danceWord: UpdateWordDance) {
        fillTypefaceAliasIfEmptyItem(danceWord)
    }

    fun fillTextColor(danceWord: JsonWordDance) {
        fillTextColorIfEmptyJson(danceWord)
    }

    fun fillTextColorDraft(danceWord: SaveWordDance) {
        fillTextColorIfEmpty(danceWord)
    }

    fun fillTextColorItem(danceWord: UpdateWordDance) {
        fillTextColorIfEmptyItem(danceWord)
    }

    /**
     * True only for the exact string "published". Null, "private" and case variants give false.
     */
    fun isPublished(status: String?) =
        status == "published"

    private fun fillBackgroundColorIfEmpty(danceWord: SaveWordDance) {
        danceWord.apply {
            // Example: color "" with a picture path set leaves the color empty. If both are null,
            // the color gets the default.
            if (backgroundColor.isNullOrEmpty() && backgroundPicPath.isNullOrEmpty()) {
                backgroundColor = defaultBackgroundColor()
            }
        }
    }

    private fun fillBackgroundColorIfEmptyItem(danceWord: UpdateWordDance) {
        danceWord.apply {
            if (backgroundColor.isNullOrEmpty() && backgroundPicPath.isNullOrEmpty()) {
                backgroundColor = defaultBackgroundColor()
            }
        }
    }

    private fun fillBackgroundColorIfEmptyJson(danceWord: JsonWordDance) {
        danceWord.apply {
            if (backgroundColor.isNullOrEmpty() && backgroundPicPath.isNullOrEmpty()) {
                backgroundColor = defaultBackgroundColor()
            }
        }
    }


    /**
     * Reads index 0 directly, so an empty colorHexes list makes this throw
     * IndexOutOfBoundsException when a background fill is needed.
     */
    private fun defaultBackgroundColor() = BackgroundChooseAdapter.colorHexes[0]

    private fun fillTypefaceAliasIfEmpty(danceWord: SaveWordDance) {
        danceWord.apply {
            if (typefaceAlias.isNullOrEmpty()) {
                typefaceAlias = defaultTypefaceAlias()
            }
        }
    }

    private fun fillTypefaceAliasIfEmptyItem(danceWord: UpdateWordDance) {
        danceWord.apply {
            if (typefaceAlias.isNullOrEmpty()) {
                typefaceAlias = defaultTypefaceAlias()
            }
        }
    }

    private fun fillTypefaceAliasIfEmptyJson(danceWord: JsonWordDance) {
        danceWord.apply {
            if (typefaceAlias.isNullOrEmpty()) {
                typefaceAlias = defaultTypefaceAlias()
            }
        }
    }

    /**
     * Used only when the alias is null or empty, so an existing alias, even an unknown one, is
     * kept.
     */
    private fun defaultTypefaceAlias() = "tehei"

    private fun fillTextColorIfEmpty(danceWord: SaveWordDance) {
        danceWord.apply {
            if (standardTextColor.isNullOrEmpty()) {
                standardTextColor = defaultTextColor()
            }
        }
    }

    private fun fillTextColorIfEmptyItem(danceWord: UpdateWordDance) {
        danceWord.apply {
            if (standardTextColor.isNullOrEmpty()) {
                standardTextColor = defaultTextColor()
            }
        }
    }

    private fun fillTextColorIfEmptyJson(danceWord: JsonWordDance) {
        danceWord.apply {
            if (standardTextColor.isNullOrEmpty()) {
                standardTextColor = defaultTextColor()
            }
        }
    }

    /**
     * Reads index 0 directly, so an empty defaultColors list makes filling an empty text color
     * throw.
     */
    private fun defaultTextColor() = ColorAdapter.defaultColors[0]
}
