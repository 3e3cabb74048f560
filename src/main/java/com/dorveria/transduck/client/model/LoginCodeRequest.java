package com.dorveria.transduck.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST mobile/verification: asks for an SMS code of the given type, e.g. "login".
 */
public final class LoginCodeRequest {

    @SerializedName("mobile")
    private String mobile;

    /**
     * setType and setScene both write this one field, so the last call wins.
     */
    @SerializedName("type")
    private String type;

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Same as {@link #setType(String)}.
     */
    public void setScene(String scene) {
        this.type = scene;
    }
}
