/*
 * Gson-mapped entry returned by the verifications endpoint, holding the id, mobile number, code,
 * creation and expiry dates, verify count and used flag; only the code is exposed, through
 * getVerificationCode.
 */
package com.dorveria.transduck.feature.login.model;

import com.google.gson.annotations.SerializedName;

public final class Verification {

    @SerializedName("id")
    private int verificationId;

    @SerializedName("mobile")
    private String mobile;

    /**
     * Kept as text, so a code with leading zeros keeps them, e.g. "0123".
     */
    @SerializedName("verification_code")
    private String verificationCode;

    @SerializedName("date_created")
    private String dateCreated;

    @SerializedName("date_expired")
    private String dateExpired;

    @SerializedName("verify_count")
    private int verifyCount;

    @SerializedName("is_used")
    private boolean used;

    public String getVerificationCode() {
        return verificationCode;
    }

}
