/*
 * Gson-mapped page id and progress value, using the camelCase key pageId.
 */
package com.dorveria.transduck.feature.preview.event

import com.google.gson.annotations.SerializedName

class PageProgress (
        @SerializedName("pageId")
        val pageId: Int,
        @SerializedName("progress")
        val progress:Int) {
}
