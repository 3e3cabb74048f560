/*
 * A mutable code and text pair. Until they are set, code is 0 and text is null, as Java field
 * defaults.
 */
package com.dorveria.transduck.common.event.navigation;

public class Message {

    private int code;

    private String text;

    public int getCode() {
        return code;
    }

    public void setCode(final int code) {
        this.code = code;
    }

    public String getText() {
        return text;
    }

    public void setText(final String text) {
        this.text = text;
    }
}
