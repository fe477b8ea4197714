/*
 * Public checked exception that keeps the server's numeric refusal code next to its message;
 * getErrorCode returns the code unchanged.
 */
package com.soldanor.ls_client;

/**
 * Thrown when the server refuses a request ("ERROR" reply); carries the server's code and message.
 */
public class PushUserException extends Exception {
    private final int errorCode;

    public PushUserException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
