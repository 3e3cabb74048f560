package com.dorveria.transduck.feature.login.model;

import com.google.gson.a.c;

/**
 * Gson model of one verification record; only the code is read, and unset numeric fields default
 * to 0.
 */
public final class Verification {

    @c(a = "id")
    private int verificationId;

    @c(a = "mobile")
    private String mobile;

    /**
     * Kept as an int, so a code with leading zeros comes back without them, e.g. "0123" reads as
     * 123.
     */
    @c(a = "verification_code")
    private int verificationCode;

    @c(a = "date_created")
    private String dateCreated;

    @c(a = "date_expired")
    private String dateExpired;

    @c(a = "verify_count")
    private int verifyCount;

    @c(a = "is_used")
    private boolean used;

    public int getVerificationCode() {
        return verificationCode;
    }

}
