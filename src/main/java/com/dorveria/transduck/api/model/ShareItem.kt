package com.dorveria.transduck.api.model

import com.google.gson.annotations.SerializedName

/**
 * A video of the feed and the players with its author (RecommendApi.getRecommendList). It travels
 * between screens as JSON: the feed list, the players and the share dialog read it back.
 */
class ShareItem {

    /** The video's id. */
    @SerializedName("id")
    var id: String? = null

    /**
     * Every field is nullable: Gson fills only what the JSON holds, both from the server and when
     * the item is read back between screens.
     */
    @SerializedName("title")
    var title: String? = null

    @SerializedName("cover")
    var cover: String? = null

    /** Where the video file is served. */
    @SerializedName("url")
    var url: String? = null

    /** Milliseconds. */
    @SerializedName("duration")
    var duration: Int? = null

    /**
     * Width, height and ratio stay as sent; a missing one reads as null, not 0.
     */
    @SerializedName("width")
    var width: Int? = null

    @SerializedName("height")
    var height: Int? = null

    @SerializedName("type")
    var type: String? = null

    @SerializedName("ratio")
    var ratio: Float? = null

    @SerializedName("category")
    var category: String? = null

    /** Where the video was recommended from, for tracking. */
    @SerializedName("source")
    var source: String? = null

    /**
     * Id of the author; the fields from avatar to followed describe that author, not the video.
     */
    @SerializedName("author_id")
    var authorId: String? = null

    /** The author's avatar. */
    @SerializedName("avatar")
    var avatar: String? = null

    /** The author's nickname. */
    @SerializedName("nickname")
    var nickname: String? = null

    /** The author's description. */
    @SerializedName("description")
    var description: String? = null

    /**
     * Counts are nullable Longs, so a count missing from the JSON stays null instead of 0.
     */
    @SerializedName("followers_count")
    var followersCount: Long? = null

    @SerializedName("following_count")
    var followingCount: Long? = null

    /** Whether the signed-in user follows the author. */
    @SerializedName("followed")
    var followed: Boolean? = null

    /** Whether the signed-in user likes the video. */
    @SerializedName("liked")
    var liked: Boolean? = null

    @SerializedName("like_count")
    var likeCount: Long? = null

    @SerializedName("share_count")
    var shareCount: Long? = null

    @SerializedName("play_count")
    var playCount: Long? = null
}
