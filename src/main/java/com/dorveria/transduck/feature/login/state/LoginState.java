/*
 * Mutable holder of two login values, a timer-finished flag and an input string, with Gson keys
 * for JSON round trips; the flag starts false and the string null until set.
 */
package com.dorveria.transduck.feature.login.state;

import com.google.gson.annotations.SerializedName;

public class LoginState {

    @SerializedName("is_count_timer_finish")
    private boolean countTimerFinished;

    @SerializedName("input_string")
    private String inputString = null;

    public boolean isCountTimerFinished() {
        return countTimerFinished;
    }

    public void setCountTimerFinished(boolean countTimerFinished) {
        this.countTimerFinished = countTimerFinished;
    }

    public void setInputString(String inputString) {
        this.inputString = inputString;
    }

    public String getInputString() {
        return inputString;
    }
}
