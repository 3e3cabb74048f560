/*
 * Carries the signed-in account's profile as Gson reads it from account/profile, with keys matched
 * by SerializedName. UserSession stores it as JSON in the preferences and reads it back, so the
 * same keys apply there too. It has no setters, so it cannot change after parsing, and two of its
 * getters are second names for fields that already have one.
 */
package com.dorveria.transduck.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * Profile of the signed-in account (account/profile).
 */
public final class AccountInfo {

    @SerializedName("id")
    private String id;

    /**
     * The JSON key is username, held in userName.
     */
    @SerializedName("username")
    private String userName;

    @SerializedName("nickname")
    private String nickname;

    @SerializedName("avatar")
    private String avatar;

    @SerializedName("intro")
    private String intro;

    @SerializedName("wechat_id")
    private String wechatId;

    @SerializedName("wechat_name")
    private String wechatName;

    /**
     * The JSON key is mobile, held under the name phone.
     */
    @SerializedName("mobile")
    private String phone;

    public String getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    /**
     * Same value as {@link #getAvatar()}.
     */
    public String getAvatarUrl() {
        return avatar;
    }

    public String getIntro() {
        return intro;
    }

    /**
     * Same value as {@link #getIntro()}.
     */
    public String getDescription() {
        return intro;
    }

    public String getWechatId() {
        return wechatId;
    }

    public String getWechatName() {
        return wechatName;
    }

    public String getPhone() {
        return phone;
    }
}
