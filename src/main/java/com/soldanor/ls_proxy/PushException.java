/*
 * Base of the proxy's checked exceptions. The public constructor copies the cause's message, so
 * the wrapper's getMessage reads the same as the cause's.
 */
package com.soldanor.ls_proxy;

/**
 * An error of the proxy layer, or of the client under it.
 */
public class PushException extends Exception {
    public PushException(Exception cause) {
        super(cause.getMessage(), cause);
    }

    PushException(String message) {
        super(message);
    }

    /**
     * Throws this exception again, so that a caller can catch it by its own type.
     */
    void rethrow() throws PushException {
        throw this;
    }
}
