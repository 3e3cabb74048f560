/*
 * Wraps a single integer under the JSON key position for Gson.
 */
package com.dorveria.transduck.feature.preview.event

import com.google.gson.annotations.SerializedName

class Position(@SerializedName("position")
               val position: Int) {
}
