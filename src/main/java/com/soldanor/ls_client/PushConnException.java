/*
 * Public checked exception for connection problems. ServerManager and PushServerProxy build it
 * from the message of an IOException.
 */
package com.soldanor.ls_client;

/**
 * Thrown when the server cannot be reached or the connection to it breaks.
 */
public class PushConnException extends Exception {
    public PushConnException(String message) {
        super(message);
    }
}
