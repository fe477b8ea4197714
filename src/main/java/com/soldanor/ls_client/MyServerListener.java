/*
 * Filters session events by phase. Each instance remembers the LSClient, the caller's
 * ConnectionListener and the phase it was made for, and before every callback it asks the owner
 * which listener is active for that phase. Events from a session whose phase is no longer current
 * therefore reach no one. onClosed is the exception: its caller names the listener to notify.
 */
package com.soldanor.ls_client;

/**
 * Passes the events of a ServerManager to the caller's listener while the phase it was made for
 * is still the current one of its LSClient.
 */
class MyServerListener {
    private final LSClient owner;
    private final ConnectionListener listener;
    private final int phase;

    MyServerListener(LSClient owner, ConnectionListener listener, int phase) {
        this.owner = owner;
        this.listener = listener;
        this.phase = phase;
    }

    private ConnectionListener getActiveListener() {
        // Forwards an event only when the owner's listener for this phase is this same object. Any
        // other result, null included, drops the event.
        return owner.getActiveListener(phase) == listener ? listener : null;
    }

    void onSessionStarted(boolean isPolling) {
        ConnectionListener active = getActiveListener();
        if (active != null) {
            active.onSessionStarted(isPolling);
        }
    }

    void onNewBytes(long bytes) {
        ConnectionListener active = getActiveListener();
        if (active != null) {
            active.onNewBytes(bytes);
        }
    }

    void onDataError(PushServerException e) {
        ConnectionListener active = getActiveListener();
        if (active != null) {
            active.onDataError(e);
        }
    }

    void onEnd(int cause) {
        ConnectionListener active = getActiveListener();
        if (active != null) {
            active.onEnd(cause);
        }
    }

    void onFailure(Exception e) {
        ConnectionListener active = getActiveListener();
        if (active != null) {
            active.onFailure(e);
        }
    }

    /**
     * The listener that was active when the connection was closed, if any, hears of the close.
     */
    void onClosed(ConnectionListener activeListener) {
        // No phase check is made here. The caller decides which listener hears of the close, and
        // null means none does.
        if (activeListener != null) {
            activeListener.onClose();
        }
    }
}
