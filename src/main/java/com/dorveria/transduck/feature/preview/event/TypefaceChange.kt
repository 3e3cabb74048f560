/*
 * Holds one typeface alias under typeface_alias, the same shape as TypefaceAlias.
 */
package com.dorveria.transduck.feature.preview.event

import com.google.gson.annotations.SerializedName

class TypefaceChange(@SerializedName("typeface_alias")
                             val typefaceAlias: String) {
}
