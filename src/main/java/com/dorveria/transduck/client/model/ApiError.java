package com.dorveria.transduck.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * Error body of a failed request, e.g. {"code": "invalid_mobile", "message": "..."}.
 */
public final class ApiError {

    /**
     * This is the code a ToastErrorHandler subclass can match on, while message is what gets
     * toasted.
     */
    @SerializedName("code")
    private String code;

    @SerializedName("message")
    private String message;

    public String getCode() {
        return code;
    }

    /**
     * Same value as {@link #getCode()}.
     */
    public String getErrorCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * This is the only setter, so the code always stays as received.
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
