/*
 * Holds one of an author's videos as Gson reads it from JSON, each field matched by its
 * SerializedName key and left null when the key is absent, since every field is a boxed or
 * reference type. After parsing, only the like state and the like count can be changed.
 * AuthorVideoDataHelper.updateLikeState changes them together when a like flips, and never lets
 * the count go below zero.
 */
package com.dorveria.transduck.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * One of an author's videos (VideoApi.fetchVideos).
 */
public final class VideoItem {

    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("cover")
    private String cover;

    @SerializedName("url")
    private String url;

    /** Milliseconds. */
    @SerializedName("duration")
    private Integer duration;

    @SerializedName("width")
    private Integer width;

    @SerializedName("height")
    private Integer height;

    @SerializedName("type")
    private String type;

    @SerializedName("ratio")
    private Float ratio;

    /**
     * Null when the reply leaves it out; AuthorVideoDataHelper reads null as not liked.
     */
    @SerializedName("liked")
    private Boolean liked;

    /**
     * Null counts as zero when AuthorVideoDataHelper moves the count by one.
     */
    @SerializedName("like_count")
    private Long likeCount;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCover() {
        return cover;
    }

    public String getUrl() {
        return url;
    }

    public Integer getDuration() {
        return duration;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public String getType() {
        return type;
    }

    public Float getRatio() {
        return ratio;
    }

    public Boolean getLiked() {
        return liked;
    }

    public void setLiked(Boolean liked) {
        this.liked = liked;
    }

    public Long getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(Long likeCount) {
        this.likeCount = likeCount;
    }
}
