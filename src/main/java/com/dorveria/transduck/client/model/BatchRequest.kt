package com.dorveria.transduck.client.model

import com.google.gson.annotations.SerializedName

/**
 * Body of POST/PUT view_voices: the word dances to create or update.
 */
class BatchRequest {

    /**
     * Each item carries the whole local object in RequestItem.json.
     */
    @SerializedName("items")
    var items: List<RequestItem>? = null
}
