/*
 * Connection failure identified by an error code; the message is the code's text from MESSAGES,
 * with an optional detail after it.
 */
package com.soldanor.ls_proxy;

/**
 * Why a connection could not be made or kept.
 */
public class ConnectionException extends PushException {
    /**
     * Indexed by errorCode, so a code outside 0 to 6 throws ArrayIndexOutOfBoundsException inside
     * the constructor.
     */
    private static final String[] MESSAGES = {
        null,
        "Server not reachable",
        "Connection refused by the server",
        "Disconnected",
        "Credentials refused by the server",
        "Another connection is active",
        "Unexpected error"
    };

    private final int errorCode;

    ConnectionException(int errorCode) {
        super(MESSAGES[errorCode]);
        this.errorCode = errorCode;
    }

    ConnectionException(int errorCode, String detail) {
        // For example, code 1 with detail "timeout" gives "Server not reachable: timeout".
        super(MESSAGES[errorCode] + ": " + detail);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
