/*
 * A Message with its own final status code and optional status text. The one-argument constructor
 * leaves the text null, and neither constructor sets the inherited code or text.
 */
package com.dorveria.transduck.common.event.navigation;

public final class CodedMessage extends Message {

    private final int statusCode;

    private final String statusMessage;

    public CodedMessage(final int statusCode, final String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public CodedMessage(final int statusCode) {
        this(statusCode, null);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
