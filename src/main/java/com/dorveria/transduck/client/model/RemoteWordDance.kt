package com.dorveria.transduck.client.model

import com.google.gson.annotations.SerializedName

/**
 * A word dance as stored on the server (view_voices). [json] is the local object sent in
 * [RequestItem.json]; [updateDate] keeps microseconds, e.g. "2020-01-02T03:04:05.123456+08:00".
 */
class RemoteWordDance {

    /**
     * Non-null in Kotlin, but Gson sets fields by reflection, so a JSON null id still lands here
     * as null.
     */
    @SerializedName("id")
    var id: String = ""

    /**
     * A missing flag gives null, not false.
     */
    @SerializedName("deleted")
    var deleted: Boolean? = null

    @SerializedName("json")
    var json: String? = null

    @SerializedName("account_id")
    var accountId: String? = null

    @SerializedName("create_date")
    var createDate: String? = null

    /**
     * Kept as a string so the microseconds survive; a millisecond date type would drop them.
     */
    @SerializedName("update_date")
    var updateDate: String? = null

    @SerializedName("publish_status")
    var publishStatus: String? = null

    @SerializedName("title")
    var title: String? = null

    @SerializedName("video_url")
    var videoUrl: String? = null
}
