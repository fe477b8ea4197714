/*
 * Holds the open LSClient and the SubscrHandler of the current phase. Incoming subscription
 * answers are forwarded to the ItemsManager only while their phase is still current.
 * prepareConnection opens a client. startConnection and stopConnection each raise the phase, swap
 * in a SubscrHandler with or without the client, and then redo every subscription.
 * destroyConnection closes the client. Two locks are used: this for the connection fields and the
 * ItemsManager for item state. In this class this is never held while taking the items lock; the
 * callbacks take items first and then this, through getPhase.
 */
package com.soldanor.ls_proxy;

import com.soldanor.ls_client.ConnectionConstraints;
import com.soldanor.ls_client.ConnectionInfo;
import com.soldanor.ls_client.ConnectionListener;
import com.soldanor.ls_client.LSClient;
import com.soldanor.ls_client.PushConnException;
import com.soldanor.ls_client.PushServerException;
import com.soldanor.ls_client.PushUserException;
import com.soldanor.ls_client.SubscribedTableKey;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The LSClient of the current connection and the SubscrHandler of the current phase, for the
 * ConnectionStateManager that connects and disconnects it, the ItemsManager whose items it
 * subscribes and the BWMonitor that it counts the bytes read for. Each start and stop begins a
 * new phase and subscribes the items again; the answers of an older phase are dropped.
 * The ItemsManager is used under its own lock: callers of addListener and removeListener take it
 * too, within a startTran/endTran pair.
 */
class ConnectionHandler implements PushListener {
    private static Logger connLogger = Logger.getLogger("com.soldanor.ls_proxy.connection");

    final ItemsManager items = new ItemsManager(this);
    /**
     * Receives the byte counts from ClientListener.onNewBytes; only startConnection makes sure it
     * runs, and stopConnection leaves it as it is.
     */
    final BWMonitor bwMonitor;

    /**
     * Null until prepareConnection succeeds and again after destroyConnection; it is handed to the
     * SubscrHandler built by startConnection.
     */
    private LSClient client = null;
    private boolean connected = false;
    private boolean polling = false;
    /**
     * Set by giveupConnecting, then read and cleared once by prepareConnection. A giveup that
     * arrives after that read stays set and abandons the next attempt.
     */
    private boolean givenUp = false;
    /**
     * Starts at 0 and rises on every start and stop. The initial handler carries phase 0, so its
     * answers stop counting after the first start.
     */
    private int phase = 0;
    private SubscrHandler subscrHandler = new SubscrHandler(0, null, this);

    ConnectionHandler(long monitorPeriodMillis) {
        bwMonitor = new BWMonitor(monitorPeriodMillis, this);
    }

    synchronized boolean isConnected() {
        return connected;
    }

    synchronized boolean isPolling() {
        return polling;
    }

    synchronized int getPhase() {
        return phase;
    }

    synchronized SubscrHandler getSubscrHandler() {
        return subscrHandler;
    }

    /**
     * Opens the client; a giveupConnecting meanwhile closes it again.
     */
    void prepareConnection(ConnectionInfo connectionInfo) throws ConnectException {
        LSClient newClient = new LSClient();
        try {
            // Called outside any lock, so giveupConnecting can run from another thread while the
            // client connects. The failure kinds map to ConnectionException codes 1, 2 and 4, each
            // tagged with the phase current at the failure.
            newClient.openConnection(connectionInfo, new ClientListener());
        } catch (PushConnException e) {
            throw new ConnectException(getPhase(), new ConnectionException(1, e.getMessage()));
        } catch (PushServerException e) {
            throw new ConnectException(getPhase(), new ConnectionException(2, e.getMessage()));
        } catch (PushUserException e) {
            throw new ConnectException(getPhase(), new ConnectionException(4, e.getMessage()));
        }
        boolean abandoned;
        synchronized (this) {
            // Reading and clearing the flag in one locked step means one giveup abandons exactly
            // one attempt. An abandoned client is never stored, so no other method ever sees it.
            abandoned = givenUp;
            givenUp = false;
            if (! abandoned) {
                client = newClient;
            }
        }
        if (abandoned) {
            newClient.closeConnection();
            // The client is closed without holding this, and the attempt ends with code 3.
            throw new ConnectException(getPhase(), new ConnectionException(3));
        }
    }

    synchronized void giveupConnecting() {
        givenUp = true;
    }

    void startConnection() {
        synchronized (this) {
            // The phase and the handler change together under this, so getPhase and
            // getSubscrHandler always agree. After a stop takes the phase from 4 to 5, a late
            // onValues tagged 4 is dropped.
            phase++;
            subscrHandler = new SubscrHandler(phase, client, this);
            connected = true;
        }
        bwMonitor.ensureRunning();
        redoSubscriptions();
    }

    void stopConnection() {
        synchronized (this) {
            phase++;
            // In this phase the handler has no client; the subscriptions are still redone against
            // it. The client itself stays open until destroyConnection.
            subscrHandler = new SubscrHandler(phase, null, this);
            connected = false;
        }
        redoSubscriptions();
    }

    void destroyConnection() {
        LSClient oldClient;
        synchronized (this) {
            // The field is swapped under the lock and closeConnection runs after the lock is
            // released, so a second call finds null and closes nothing.
            oldClient = client;
            client = null;
        }
        if (oldClient != null) {
            oldClient.closeConnection();
        }
    }

    void doConstrain(ConnectionConstraints constraints) {
        // Goes to whichever handler is current at the moment of the call.
        getSubscrHandler().doConstrain(constraints);
    }

    private void redoSubscriptions() {
        // Uses the same items lock and startTran/endTran bracket as onSubscr and onDelete.
        synchronized (items) {
            items.startTran();
            items.redoSubscriptions();
            items.endTran();
        }
    }

    public void onSubscr(int phase, Item[] items, SubscribedTableKey[] tableKeys) {
        synchronized (this.items) {
            if (phase != getPhase()) {
                return;
            }
            this.items.startTran();
            // items and tableKeys are parallel arrays; when tableKeys is null, every item gets a
            // null key. Each item gets its snapshot before its confirmation.
            for (int i = 0; i < items.length; i++) {
                this.items.onSnapshot(items[i], tableKeys == null ? null : tableKeys[i]);
                this.items.onConfirm(items[i]);
            }
            this.items.endTran();
        }
    }

    public void onSubscrError(int phase, Item[] items, PushException e) {
        synchronized (this.items) {
            if (phase != getPhase()) {
                return;
            }
            for (int i = 0; i < items.length; i++) {
                this.items.onSubscrError(items[i], e);
            }
        }
    }

    public void onDelete(int phase, Item[] items) {
        synchronized (this.items) {
            if (phase != getPhase()) {
                return;
            }
            this.items.startTran();
            for (int i = 0; i < items.length; i++) {
                // A deletion is recorded like a subscription that has no table key.
                this.items.onSnapshot(items[i], null);
                this.items.onConfirm(items[i]);
            }
            this.items.endTran();
        }
    }

    public void onValues(int phase, PushEvent event) {
        synchronized (items) {
            if (phase == getPhase()) {
                items.onValues(event);
            }
        }
    }

    public void onSnapshotEnd(int phase, PushEvent event) {
        synchronized (items) {
            if (phase == getPhase()) {
                items.onSnapshotEnd(event);
            }
        }
    }

    public void onUpdatesLost(int phase, PushEvent event) {
        synchronized (items) {
            if (phase == getPhase()) {
                items.onUpdatesLost(event);
            }
        }
    }

    /**
     * Listens to the client: the kind of session and the bytes read.
     */
    private class ClientListener implements ConnectionListener {
        public void onSessionStarted(boolean isPolling) {
            synchronized (ConnectionHandler.this) {
                // Written under the outer lock so that isPolling sees the kind of the latest
                // session.
                polling = isPolling;
            }
        }

        public void onNewBytes(long bytes) {
            // Runs without the lock on this; the byte count goes straight to the monitor.
            bwMonitor.addBytes(bytes);
        }

        public void onDataError(PushServerException e) {
            connLogger.log(Level.WARNING, "Data error", e);
        }

        public void onEnd(int cause) {
            connLogger.warning("Session closed by the server, cause " + cause);
        }

        public void onFailure(Exception e) {
            connLogger.log(Level.WARNING, "Connection failure", e);
        }

        public void onClose() {
            connLogger.fine("Connection closed");
        }
    }
}
