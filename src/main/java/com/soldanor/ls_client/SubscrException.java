/*
 * Public checked exception that holds only a message, with no code or other state.
 */
package com.soldanor.ls_client;

/**
 * Thrown when a request needs an open session, or a table, that is not there.
 */
public class SubscrException extends Exception {
    public SubscrException(String message) {
        super(message);
    }
}
