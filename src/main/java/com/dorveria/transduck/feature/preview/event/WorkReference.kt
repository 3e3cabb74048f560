/*
 * Holds a work id under key workId, as a private property with no getter.
 */
package com.dorveria.transduck.feature.preview.event

import com.google.gson.annotations.SerializedName

class WorkReference (
        @SerializedName("workId")
        private val workId: String) {
}
