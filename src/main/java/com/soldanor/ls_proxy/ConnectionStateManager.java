/*
 * Serialises connection attempts on one ConnectionHandler through an OFF, CONNECTING, ON state
 * machine guarded by this object's monitor. connect spawns a thread running startConnection, while
 * the caller, and any caller asking for the same ConnectionInfo, blocks in
 * waitCurrentConnectionAttempt until the state leaves CONNECTING. A failure reaches those callers
 * by rethrowing lastConnectionException. disconnect makes a pending attempt give up before tearing
 * the handler down, and the private Mutex keeps that teardown from overlapping a start still
 * running on the spawned thread.
 */
package com.soldanor.ls_proxy;

import com.soldanor.ls_client.ConnectionConstraints;
import com.soldanor.ls_client.ConnectionInfo;

import java.util.logging.Logger;

class ConnectionStateManager {
    static private Logger connLogger = Logger.getLogger("com.soldanor.ls_proxy.connection");

    interface ConnectionListener {
        void onNewConnection();
    }

    private final ConnectionHandler subscrHandler;
    private final PushStatusListener statusListener;

    private final int OFF = -1;
    private final int CONNECTING = 0;
    private final int ON = 1;
    private int state = OFF;

    /**
     * Null until the first connect; allowsConnection and connect test the state before calling
     * equals on it.
     */
    private ConnectionInfo currConnectionInfo;
    private ConnectException lastConnectionException;

    private final Mutex handlerMutex = new Mutex();

    ConnectionStateManager(ConnectionHandler subscrHandler,
                           PushStatusListener statusListener) {
        this.subscrHandler = subscrHandler;
        this.statusListener = statusListener;
    }

    final boolean isConnected() {
        return subscrHandler.isConnected();
    }

    final boolean isPolling() {
        return subscrHandler.isPolling();
    }

    final boolean checkPhase(int phaseToCheck) {
        return (phaseToCheck == subscrHandler.getPhase());
    }

    final int getPhase() {
        return subscrHandler.getPhase();
    }

    final synchronized ConnectionInfo getCurrConnInfo() {
        return currConnectionInfo;
    }

    synchronized boolean allowsConnection(ConnectionInfo connectionInfo) {
        if (state != OFF && ! currConnectionInfo.equals(connectionInfo)) {
            connLogger.fine("Disconnection of previous connection needed for " + connectionInfo);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true only for the call that starts a new attempt. Joining a pending attempt or
     * finding one established returns false, a different info while not OFF throws code 5, and a
     * failed attempt rethrows the stored exception.
     */
    synchronized boolean connect(ConnectionInfo connectionInfo, final ConnectionListener listener) throws ConnectException {
        connLogger.fine("Connection attempt for " + connectionInfo);
        if (state == OFF || currConnectionInfo.equals(connectionInfo)) {
            if (state == ON) {
                connLogger.fine("Already connected for " + connectionInfo);
                return false;
            } else if (state == CONNECTING) {
                connLogger.fine("Joining current connection attempt for " + currConnectionInfo);
                waitCurrentConnectionAttempt();
                return false;
            }
        } else {
            ConnectionException exc = new ConnectionException(5);
            throw new ConnectException(getPhase(), exc);
        }

        //now state == OFF , so we can start a connection

        //the mutex is acquired before starting the thread, so that no other
        //thread can take it before the new thread runs; the new thread releases it
        handlerMutex.acquire();
        final ConnectionInfo newInfo = (ConnectionInfo)connectionInfo.clone();
        Thread startThread = new Thread() {
            public void run() {
                try {
                    startConnection(newInfo, listener);
                } finally {
                    handlerMutex.release();
                }
            }
        };
        startThread.start();

        // Setting the state after starting the thread still works because the thread changes state
        // only inside synchronized(this), which it cannot enter until this caller releases the
        // monitor in wait().
        state = CONNECTING;
        try {
            statusListener.onConnecting();
        } catch (Throwable e) {
        }

        // This copy is kept apart from the thread's copy so constraints changed during the attempt
        // can be detected and applied by startConnection once the connection is up.
        currConnectionInfo = (ConnectionInfo)newInfo.clone();
        waitCurrentConnectionAttempt();

        return true;
    }

    /**
     * While ON the change goes to the handler at once; while CONNECTING it is only stored and
     * startConnection applies it after starting.
     */
    synchronized void changeConnectionConstraints(ConnectionConstraints changed) {
        connLogger.fine("Changing constraints for " + currConnectionInfo + " to " + changed);
        if (currConnectionInfo == null) {
            connLogger.fine("Connection not initialized; no constraints changes applied");
        } else if (currConnectionInfo.constraints.equals(changed)) {
            connLogger.fine("No constraints changes needed");
        } else {
            currConnectionInfo.constraints = (ConnectionConstraints)changed.clone();
            if (state == ON) {
                connLogger.fine("Constraints change needed");
                subscrHandler.doConstrain(currConnectionInfo.constraints);
            }
        }
    }

    synchronized void disconnect() {
        connLogger.fine("Disconnection attempt for " + currConnectionInfo);

        // Each pass asks the handler to abandon the attempt and waits for startConnection to
        // settle the state; interrupts are ignored, so the loop ends only once the state is ON or
        // OFF.
        while (state == CONNECTING) {
            subscrHandler.giveupConnecting();
            try {
                wait();
            } catch (InterruptedException e) {}
        }

        // The spawned thread releases the mutex only after leaving its synchronized block, so
        // acquiring it here while holding the monitor waits for that thread to finish without
        // deadlocking.
        handlerMutex.acquire();
        try {
            subscrHandler.stopConnection();
            subscrHandler.destroyConnection();
        } finally {
            handlerMutex.release();
        }

        state = OFF;
        try {
            statusListener.onDisconnected();
        } catch (Throwable e) {
        }

        // Waiters woken by the attempt that regain the monitor only after this call see OFF and
        // throw this code-3 exception.
        ConnectionException exc = new ConnectionException(3);
        lastConnectionException = new ConnectException(getPhase(), exc);
        notifyAll();
    }

    /**
     * prepareConnection runs outside the monitor; everything after it runs inside. Both failure
     * branches set OFF, record the exception and notify, so no waiting caller stays blocked, and
     * unexpected throwables become code 6 with the original message.
     */
    private void startConnection(final ConnectionInfo connectionInfo, final ConnectionListener listener) {
        try {
            subscrHandler.prepareConnection(connectionInfo);

            synchronized(this) {
                listener.onNewConnection();

                subscrHandler.startConnection();

                state = ON;
                try {
                    if (isPolling()) {
                        statusListener.onPolling();
                    } else {
                        statusListener.onStreaming();
                    }
                } catch (Throwable e) {
                }

                //apply constraints changed while connecting
                if (! currConnectionInfo.constraints.equals(connectionInfo.constraints)) {
                    connLogger.fine("Constraints update needed");
                    subscrHandler.doConstrain(currConnectionInfo.constraints);
                }

                notifyAll();
            }
        } catch (ConnectException e) {
            synchronized(this) {
                state = OFF;
                try {
                    statusListener.onDisconnected();
                } catch (Throwable ex) {
                }

                lastConnectionException = e;
                notifyAll();
            }
        } catch (Throwable e) { //just in case
            synchronized(this) {
                state = OFF;
                try {
                    statusListener.onDisconnected();
                } catch (Throwable ex) {
                }

                ConnectionException exc = new ConnectionException(6, e.getMessage());
                lastConnectionException = new ConnectException(getPhase(), exc);
                notifyAll();
            }
        }
    }

    private void waitCurrentConnectionAttempt() throws ConnectException {
        //the caller already locked the "this" monitor
        while (state == CONNECTING) {
            try {
                wait();
            } catch (InterruptedException e) {}
        }
        if (state == ON) {
            connLogger.fine("Connection attempt successful for " + currConnectionInfo);
        } else if (state == OFF) {
            connLogger.fine("Connection attempt unsuccessful for " + currConnectionInfo);
            throw lastConnectionException;
        }
    }

    /**
     * A non-reentrant binary lock that may be released by a thread other than the one that
     * acquired it, which connect relies on; acquire ignores interrupts.
     */
    private static class Mutex {
        private boolean used = false;
        public synchronized void acquire() { //it's not fifo
            while (used) {
                try {
                    wait();
                } catch (InterruptedException e) {}
            }
            used = true;
        }
        public synchronized void release() {
            used = false;
            notifyAll();
        }
    }
}
