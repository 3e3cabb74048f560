package com.dorveria.transduck.client.model

import com.google.gson.annotations.SerializedName

/**
 * One word dance in a [BatchRequest]; [json] holds the whole local object.
 */
class RequestItem {

    @SerializedName("id")
    var id: String? = null

    @SerializedName("audio_url")
    var audioUrl: String? = null

    @SerializedName("plain_text")
    var plainText: String? = null

    @SerializedName("title")
    var title: String? = null

    @SerializedName("video_url")
    var videoUrl: String? = null

    /**
     * This is the only serialized copy of the local object; danceJson reads and writes it.
     */
    @SerializedName("json")
    var json: String? = null

    /**
     * Same value as [json]; it has no field of its own, so it is not serialized twice.
     */
    var danceJson: String?
        get() = json
        set(value) {
            // Writes straight through to json, so there is no second copy to keep in step.
            json = value
        }
}
