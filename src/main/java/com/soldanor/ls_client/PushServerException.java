/*
 * Public checked exception whose message is looked up from its code in a fixed table, optionally
 * followed by a colon and extra detail.
 */
package com.soldanor.ls_client;

/**
 * Thrown when the server gives an answer that the client cannot use, or none at all.
 * The code tells which: 4 an answer that ends early, 5 a line that cannot be parsed, 6 no answer,
 * 7 a header or a reply that is not valid for the request, 8 a session that the server does not know.
 */
public class PushServerException extends Exception {
    /**
     * Indexed by error code. Entries 0 to 3 are null, so only codes 4 to 8 have a text, and a code
     * outside 0 to 8 makes the lookup throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] MESSAGES = {
        null, null, null, null,
        "Answer ended unexpectedly",
        "Unexpected answer",
        "No answer",
        "Answer not valid for the request",
        "Session not found on the server"
    };

    private final int errorCode;

    public PushServerException(int errorCode) {
        super(MESSAGES[errorCode]);
        this.errorCode = errorCode;
    }

    public PushServerException(int errorCode, String extraInfo) {
        // For example, code 5 with the extra text "bad line" gives "Unexpected answer: bad line".
        super(MESSAGES[errorCode] + ": " + extraInfo);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
