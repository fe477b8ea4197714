package com.soldanor.ls_client;

/**
 * Receives the events of a connection opened by
 * {@link LSClient#openConnection LSClient.openConnection()}.
 */
public interface ConnectionListener {
    /** The session has started, on a stream or by polling. */
    void onSessionStarted(boolean isPolling);

    /** Some bytes have been read from the server. */
    void onNewBytes(long bytes);

    /** A line from the server could not be used; the connection goes on. */
    void onDataError(PushServerException e);

    /** The server has closed the session, with its cause or -1. */
    void onEnd(int cause);

    /** The connection has broken, or its rebind has been refused. */
    void onFailure(Exception e);

    /** The connection has been closed by the client. */
    void onClose();
}
