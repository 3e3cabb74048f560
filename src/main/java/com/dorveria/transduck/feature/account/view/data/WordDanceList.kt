/*
 * Gson-mapped holder of SimpleWordDance entries read from data_list. replaceAll clears the list
 * and then adds, while addAll appends. Both leave the list unchanged in content when passed null,
 * beyond the clear in replaceAll.
 */
package com.dorveria.transduck.feature.account.view.data

import com.google.gson.annotations.SerializedName
import com.dorveria.transduck.feature.dance.model.SimpleWordDance

class WordDanceList {
    @SerializedName("data_list")
    val wordDances: ArrayList<SimpleWordDance> =
            ArrayList<SimpleWordDance>()

    fun replaceAll(newEntries: List<SimpleWordDance?>?) {
        wordDances.clear()
        if (newEntries != null) {
            // The cast is unchecked, so any null elements in newEntries are stored as they are.
            @Suppress("UNCHECKED_CAST")
            wordDances.addAll(newEntries as Collection<SimpleWordDance>)
        }
    }

    fun addAll(newEntries: List<SimpleWordDance?>?) {
        if (newEntries != null) {
            @Suppress("UNCHECKED_CAST")
            wordDances.addAll(newEntries as Collection<SimpleWordDance>)
        }
    }

    fun size(): Int {
        return wordDances.size
    }
}
