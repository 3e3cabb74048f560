/*
 * Wraps one non-null typeface alias under the JSON key typeface_alias.
 */
package com.dorveria.transduck.feature.preview.event

import com.google.gson.annotations.SerializedName

class TypefaceAlias (
        @SerializedName("typeface_alias")
        val typefaceAlias:String
) {
}
