/*
 * Update failure identified by a code that selects its message from MESSAGES.
 */
package com.soldanor.ls_proxy;

/**
 * An update that cannot be joined to the state of its item: 1 its values do not match the
 * subscribed fields, 2 updates may have been lost, 3 updates may have been lost or repeated,
 * 4 the key or command field of a COMMAND item is missing.
 */
public class PushUpdateException extends PushException {
    /**
     * Code 1 is thrown on a length mismatch by both schema classes. SchemaCommandMatchData throws
     * 3 from onRestart, and 4 when the key or command field is absent or its key is unchanged.
     */
    private static final String[] MESSAGES = {
        null,
        "Update does not match the subscribed fields",
        "Possible loss of updates",
        "Possible duplication or loss of updates",
        "Key or command field missing"
    };

    private final int errorCode;

    PushUpdateException(int errorCode) {
        super(MESSAGES[errorCode]);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
