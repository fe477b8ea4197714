/*
 * Wraps a ConnectionException with the phase current when the attempt failed; the only constructor
 * takes a ConnectionException, so the cast in getConnectionException holds.
 */
package com.soldanor.ls_proxy;

/**
 * A connection attempt that failed, with the phase it was made in.
 */
public class ConnectException extends PushException {
    private final int phase;

    ConnectException(int phase, ConnectionException cause) {
        super(cause);
        this.phase = phase;
    }

    public int getPhase() {
        return phase;
    }

    public ConnectionException getConnectionException() {
        return (ConnectionException) getCause();
    }
}
