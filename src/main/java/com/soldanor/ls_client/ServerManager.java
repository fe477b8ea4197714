/*
 * Owns one session. connect opens it through a PushServerProxy, and start announces it and
 * launches a daemon thread that reads updates and routes each one by table code to its
 * TableManager. Requests register tables under new codes, call the proxy, and turn IOExceptions
 * into PushConnException. The closed flag and the table map share this object's lock. close sets
 * the flag, drops the stream and returns every table still registered; after that, requests throw
 * PhaseException and the reading thread stops reporting.
 */
package com.soldanor.ls_client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Runs one session: its reading thread hands each update to the table it belongs to, and its
 * requests go through the PushServerProxy. Once closed, every request throws PhaseException.
 */
class ServerManager {
    private static Logger sessionLogger = Logger.getLogger("com.soldanor.ls_client.session");

    private final ConnectionInfo info;
    private final MyServerListener listener;
    private final PushServerProxy proxy;
    /**
     * Counts the requests reserved by batchRequests; batchable subscriptions and deletes pass it
     * to the proxy.
     */
    private final BatchMonitor batch = new BatchMonitor();

    // table code to TableManager; a table of subscrItems has one code per item
    private final HashMap tables = new HashMap();
    /**
     * Codes are handed out from 1 upward and never reused within a session, so a late update for a
     * removed table finds no entry.
     */
    private int lastCode = 0;
    /**
     * Guarded by this object's lock; once set to true it never goes back to false.
     */
    private boolean closed = false;

    ServerManager(ConnectionInfo info, MyServerListener listener) throws PushConnException {
        this.info = info;
        this.listener = listener;
        this.proxy = new PushServerProxy(info);
    }

    void connect() throws PushConnException, PushServerException, PushUserException {
        proxy.connect();
    }

    /**
     * The session start is told on the caller's thread, so it has reached the listener when
     * openConnection returns.
     */
    void start() {
        listener.onSessionStarted(info.isPolling);
        Thread reader = new Thread("ServerManager") {
            public void run() {
                readStream();
            }
        };
        // Daemon, so a reader blocked on the network does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
    }

    private void readStream() {
        try {
            for (;;) {
                ServerUpdateEvent event = null;
                try {
                    // A PushServerException on one line is reported and the loop goes on with
                    // event null. Other exceptions leave the loop and are handled below.
                    event = proxy.waitUpdate();
                } catch (PushServerException e) {
                    if (! isClosed()) {
                        listener.onDataError(e);
                    }
                }
                // Bytes are taken on every pass, even after an error, so the counts given to the
                // listener cover everything read.
                long bytes = proxy.takeBytes();
                // Checked after the blocking read: once close has run, the thread leaves without
                // reporting bytes or updates.
                if (isClosed()) {
                    return;
                }
                if (bytes > 0) {
                    listener.onNewBytes(bytes);
                }
                if (event != null) {
                    TableManager table;
                    // The lookup is made under the lock because requests register and unregister
                    // tables from other threads. The update is delivered outside the lock, so
                    // listener code never holds it.
                    synchronized (this) {
                        table = (TableManager) tables.get(event.getTableCode());
                    }
                    // A code with no table, such as one detached or removed after a failed
                    // request, is skipped.
                    if (table != null) {
                        table.doUpdate(event);
                    }
                }
            }
        } catch (PushEndException e) {
            // Each ending is reported only if the client has not closed the session, so a close
            // never appears as an end or a failure.
            if (! isClosed()) {
                listener.onEnd(e.getEndCode());
            }
        } catch (PushUserException e) {
            if (! isClosed()) {
                listener.onFailure(e);
            }
        } catch (IOException e) {
            if (! isClosed()) {
                listener.onFailure(new PushConnException(e.getMessage()));
            }
        }
        sessionLogger.fine("Stream reading ended");
    }

    private synchronized boolean isClosed() {
        return closed;
    }

    /**
     * Throws PhaseException once close has run. Every request starts with this check, either
     * directly or through register.
     */
    private synchronized void check() throws PhaseException {
        if (closed) {
            throw new PhaseException();
        }
    }

    /**
     * Returns the tables still subscribed, one for each code.
     */
    synchronized TableManager[] close() {
        // The flag is set under the lock before the tables are collected, so no request can
        // register a table after the snapshot below.
        closed = true;
        proxy.close();
        // A subscrItems table appears once per item code, since each code maps to its own item
        // manager.
        TableManager[] zombies = (TableManager[]) tables.values().toArray(new TableManager[tables.size()]);
        tables.clear();
        return zombies;
    }

    void sendMessage(String message)
    throws PushConnException, PushServerException, PushUserException, PhaseException {
        check();
        try {
            proxy.sendMessage(message);
        } catch (IOException e) {
            throw new PushConnException(e.getMessage());
        }
    }

    void changeConstraints(ConnectionConstraints constraints)
    throws PushConnException, PushServerException, PhaseException {
        check();
        try {
            proxy.constrain(constraints);
        } catch (IOException e) {
            throw new PushConnException(e.getMessage());
        } catch (PushUserException e) {
            // A refusal of the constraint change is reported as code 5, with the server's message.
            throw new PushServerException(5, e.getMessage());
        }
    }

    /**
     * The table is registered before the request, so that its first updates find it.
     */
    SubscribedTableKey subscrTable(TableManager table, boolean batchable)
    throws SubscrException, PushServerException, PushUserException, PushConnException, PhaseException {
        // register checks the phase and hands out the code. If the request fails in any way, the
        // finally block removes the code again, so no stale entry catches updates.
        String[] codes = register(new TableManager[] { table });
        boolean ok = false;
        try {
            proxy.subscrTable(codes[0], table, batchable ? batch : null);
            ok = true;
        } catch (IOException e) {
            throw new PushConnException(e.getMessage());
        } finally {
            if (! ok) {
                unregister(codes);
            }
        }
        // The key is the numeric code: code "7" becomes key 7.
        return new SubscribedTableKey(new Integer(codes[0]));
    }

    SubscribedTableKey[] subscrItems(VirtualTableManager table, boolean batchable)
    throws SubscrException, PushServerException, PushUserException, PushConnException, PhaseException {
        // Every item gets its own manager and its own code: three items registered after code 4
        // take codes 5, 6 and 7.
        TableManager[] itemTables = new TableManager[table.getNumItems()];
        for (int i = 0; i < itemTables.length; i++) {
            itemTables[i] = table.getItemManager(i);
        }
        String[] codes = register(itemTables);
        boolean ok = false;
        try {
            proxy.subscrItems(codes, table, batchable ? batch : null);
            ok = true;
        } catch (IOException e) {
            throw new PushConnException(e.getMessage());
        } finally {
            if (! ok) {
                unregister(codes);
            }
        }
        // Keys follow the item order, so keys[i] belongs to item i.
        SubscribedTableKey[] keys = new SubscribedTableKey[codes.length];
        for (int i = 0; i < codes.length; i++) {
            keys[i] = new SubscribedTableKey(new Integer(codes[i]));
        }
        return keys;
    }

    private synchronized String[] register(TableManager[] newTables) throws PhaseException {
        check();
        String[] codes = new String[newTables.length];
        for (int i = 0; i < newTables.length; i++) {
            // Incrementing before use makes the first code 1.
            lastCode++;
            codes[i] = Integer.toString(lastCode);
            tables.put(codes[i], newTables[i]);
        }
        return codes;
    }

    private synchronized void unregister(String[] codes) {
        for (int i = 0; i < codes.length; i++) {
            tables.remove(codes[i]);
        }
    }

    void unsubscrTables(SubscribedTableKey[] tableKeys, boolean batchable)
    throws SubscrException, PushServerException, PushConnException, PhaseException {
        check();
        // The tables stay registered here; detachTables removes them separately.
        ArrayList codes = new ArrayList();
        for (int i = 0; i < tableKeys.length; i++) {
            // Keys with no value are skipped, so the delete may carry fewer codes than keys, or
            // none at all.
            if (tableKeys[i].getKeyValue() != null) {
                codes.add(tableKeys[i].getKeyValue().toString());
            }
        }
        try {
            proxy.delete((String[]) codes.toArray(new String[codes.size()]), batchable ? batch : null);
        } catch (IOException e) {
            throw new PushConnException(e.getMessage());
        } catch (PushUserException e) {
            // A refusal of the delete is reported as code 5, with the server's message.
            throw new PushServerException(5, e.getMessage());
        }
    }

    /**
     * Returns the tables in the order of the keys, with null for a key not found.
     */
    synchronized TableManager[] detachTables(SubscribedTableKey[] tableKeys) {
        TableManager[] detached = new TableManager[tableKeys.length];
        for (int i = 0; i < tableKeys.length; i++) {
            Integer code = tableKeys[i].getKeyValue();
            if (code != null) {
                // A removed entry no longer receives updates from the reading thread.
                detached[i] = (TableManager) tables.remove(code.toString());
            }
        }
        return detached;
    }

    void batchRequests(int eventsLimit) throws PhaseException {
        // Checks the phase, opens a control batch in the proxy, and reserves eventsLimit requests
        // in the monitor.
        check();
        proxy.startBatch();
        batch.expand(eventsLimit);
    }

    /**
     * Gives back the request that batchRequests reserved; the batch goes once none is left.
     */
    void unbatchRequest() {
        batch.useOne();
        if (batch.isFilled()) {
            proxy.closeBatch();
        }
    }

    void closeBatch() {
        // Drops the remaining reservations and closes the batch at once, whatever was left.
        batch.clear();
        proxy.closeBatch();
    }
}
