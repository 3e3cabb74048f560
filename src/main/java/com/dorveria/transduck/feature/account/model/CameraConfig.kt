/*
 * Gson model for the is_camera flag, which defaults to false.
 */
package com.dorveria.transduck.feature.account.model

import com.google.gson.annotations.SerializedName

class CameraConfig(
        @SerializedName("is_camera") val camera: Boolean = false
)
