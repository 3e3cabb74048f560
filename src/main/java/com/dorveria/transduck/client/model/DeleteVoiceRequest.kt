/*
 * Wraps the ids of the word dances to remove, sent as an ids array.
 */
package com.dorveria.transduck.client.model

import com.google.gson.annotations.SerializedName

/**
 * Body of DELETE view_voices.
 */
class DeleteVoiceRequest {

    @SerializedName("ids")
    var ids: List<String>? = null
}
