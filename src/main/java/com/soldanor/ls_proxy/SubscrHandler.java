package com.soldanor.ls_proxy;

import com.soldanor.ls_client.ConnectionConstraints;
import com.soldanor.ls_client.FastItemsListener;
import com.soldanor.ls_client.LSClient;
import com.soldanor.ls_client.PushConnException;
import com.soldanor.ls_client.PushServerException;
import com.soldanor.ls_client.PushUserException;
import com.soldanor.ls_client.SubscrException;
import com.soldanor.ls_client.SubscribedTableKey;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subscription handler with LS server.
 */
class SubscrHandler {
    /**
     * Every request runs on its own thread, so requests from separate calls can reach the server
     * in any order; only constraint requests are kept in arrival order.
     */
    private static Logger subscrLogger = Logger.getLogger("com.soldanor.ls_proxy.subscriptions");

    /**
     * Exception thrown by {@link com.soldanor.ls_proxy.SubscrHandler#doResubscr doResubscr} and 
     * {@link com.soldanor.ls_proxy.SubscrHandler#doDelete doDelete} when table keys are supplied
     * while the handler is not connected.
     */
    static class TableKeyException extends Exception {
        public TableKeyException(String msg) {
            super(msg);
        }
    }
    
    /**
     * Abstract server thread.
     */
    private abstract class ServerThread extends Thread {
        public ServerThread() {
            super("ServerThread");
        }
        
        /**
         * Notifies the listener of a subscription without table keys.
         * @param info Info about items requested for subscription.
         */
        protected void ask(SubscriptionInfo info) {
            // A null table key array tells the listener that nothing was subscribed on the server.
            eventsListener.onSubscr(phase, info.getItems(), null);
        }
        
        /**
         * Sends a subscription request to the LS Client and notifies the result to the listener.<br>
         * Unsubscription notifications (onUnsubscr) are only logged.
         * @param info Info about items requested for subscription.
         */
        protected void subscr(final SubscriptionInfo info) {
            int num= info.getItems().length;
            // Filled only after subscribeItems returns; an item whose request fails keeps a null
            // key.
            final SubscribedTableKey[] tableKeys= new SubscribedTableKey[num];
            /**
             * Internal dispatcher. It forwards update notifications
             * from LSClient to the listener specified in the constructor.
             */
            final FastItemsListener listener= new FastItemsListener() {
                public synchronized void onUpdate(int itemPos, String[] values) {
                    // itemPos is 1-based, so position 1 maps to index 0 of the items and of
                    // tableKeys.
                    Item item= info.getItem(itemPos-1);
                    PushEvent event= new PushEvent(item, values);
                    event.setSubscrKey(tableKeys[itemPos-1]);
                    event.setUnchangedSignal(UNCHANGED);
                    if (subscrLogger.isLoggable(Level.FINEST)) {
                        subscrLogger.finest("Received "+event);
                    }
                    eventsListener.onValues(phase, event);
                }
            
                // The synchronized callbacks share the listener's monitor, which subscr holds
                // until tableKeys is filled, so no event leaves with a missing key.
                public synchronized void onSnapshotEnd(int itemPos) {
                    Item item= info.getItem(itemPos-1);
                    PushEvent event= new PushEvent(item);
                    event.setSubscrKey(tableKeys[itemPos-1]);
                    if (subscrLogger.isLoggable(Level.FINEST)) {
                        subscrLogger.finest("Received end of snapshot marker for "+item);
                    }
                    eventsListener.onSnapshotEnd(phase, event);
                }
                
                public synchronized void onRawUpdatesLost(int itemPos, int lostUpdates) {
                    Item item= info.getItem(itemPos-1);
                    PushEvent event= new PushEvent(item, lostUpdates);
                    event.setSubscrKey(tableKeys[itemPos-1]);
                    if (subscrLogger.isLoggable(Level.FINEST)) {
                        subscrLogger.finest("Received lost update warning for "+item.toFullString());
                    }
                    eventsListener.onUpdatesLost(phase, event);
                }
                
                public void onUnsubscr(int itemPos) {
                    if (subscrLogger.isLoggable(Level.FINEST)) {
                        // The lock is taken only when the message is logged.
                        synchronized(this) {
                            Item item= info.getItem(itemPos-1);
                            subscrLogger.finest("Received unsubscription notify for "+item.toFullString());
                        }
                    }
                }
            };
            // Holding the listener's monitor across subscribeItems and the notification makes
            // update callbacks wait until tableKeys is copied and onSubscr has gone out.
            synchronized(listener) {
                PushException pushError= null;
                try {
                    System.arraycopy(pushServerClient.subscribeItems(info.getInfo(), listener), 0, tableKeys, 0, num);
                } catch (SubscrException e) {
                    subscrLogger.fine("Connection closed while trying a subscription");
                } catch (PushServerException e) {
                    pushError= new PushException(e);
                } catch (PushUserException e) {
                    pushError= new PushException(e);
                } catch (PushConnException e) {
                    pushError= new PushException(e);
                }
                if (pushError == null) {
                    subscrLogger.fine("Subscription request successful");
                    // notify the caller
                    eventsListener.onSubscr(phase, info.getItems(), tableKeys);
                } else {
                    subscrLogger.log(Level.FINER, "Subscription request unsuccessful", pushError);
                    // notify the caller
                    eventsListener.onSubscrError(phase, info.getItems(), pushError);
                }
            } // synchronized
        }
        
        /**
         * Sends an delete (unsubscription) request to the LS Client
         * and optionally notifies the listener.
         * @param items List of items to be deleted; only included for notification purposes.
         * @param tableKeys Table keys for the subscription to be deleted.
         * @param notify If true, then the caller is notified of the deletion.
         */
        protected void delete(Item[] items, SubscribedTableKey[] tableKeys, boolean notify) {
            // A null array means nothing was subscribed or there is no connection, so no server
            // call is made.
            if (tableKeys != null) {
                try {
                    pushServerClient.unsubscribeTables(tableKeys);
                } catch (SubscrException e) {
                    subscrLogger.fine("Connection closed while trying an unsubscription");
                } catch (PushServerException e) {
                    subscrLogger.log(Level.FINER, "Unsubscription request unsuccessful; trying recovery", e);
                    // try force disposal of subscriptions one by one
                    for (int i= 0; i < tableKeys.length; i++) {
                        try {
                            pushServerClient.forceUnsubscribeTable(tableKeys[i]);
                        } catch (Exception e1) {
                            subscrLogger.log(Level.FINER, "Recovery attemp failed", e);
                        }
                    }
                } catch (PushConnException e) {
                    subscrLogger.log(Level.FINER, "Unsubscription request unsuccessful; possible garbage subscriptions left if the Server is still alive", e);
                }
            }
            // we are sure to get here even when the connection was broken
            if (notify) {
                // notify the caller
                eventsListener.onDelete(phase, items);
            }
        }
        
        /**
         * Sends a constraints request to the LS Client and logs the result.
         * @param constraints The constraints to be sent to the server.
         */
        void constrain(ConnectionConstraints constraints) {
            // The outcome is only logged; the listener hears nothing about constraint requests.
            PushException pushError= null;
            try {
                pushServerClient.changeConstraints(constraints);
            } catch (PushServerException e) {
                pushError= new PushException(e);
            } catch (PushConnException e) {
                pushError= new PushException(e);
            }
            if (pushError == null) {
                subscrLogger.fine("Constraints request successful");
            } else {
                subscrLogger.log(Level.FINER, "Constraints request unsuccessful", pushError);
            }
        }
    }
    
    private final LSClient pushServerClient;
    private final PushListener eventsListener;
    private final int phase;
    /**
     * Constraint requests in arrival order; doConstrain adds at the tail and each thread takes the
     * head.
     */
    private final LinkedList constrainRequests= new LinkedList();
    private final Object constrainMutex= new Object();

    /**
     * Constructs a new <code>SubscrHandler</code> instance.
     * @param phase Phase reported to the listener with each notification.
     * @param pushServerClient A pre-connected <code>LSClient</code> to which
     * to send the subscription requests. It can be <code>null</code>, in which
     * case the created instance behaves as not connected.
     * @param listener Listener to be notified of the subscription/deletion and of the
     * update events.
     */
    SubscrHandler(int phase, LSClient pushServerClient, PushListener listener) {
        this.phase= phase;
        this.pushServerClient= pushServerClient;
        this.eventsListener= listener;
    }
        
    /**
     * Indicates the connection status of this manager.
     * @return True if a client for the Server is available.
     */
    private boolean isConnected() {
        // pushServerClient is final, so the connection state is fixed for the life of the handler.
        return pushServerClient != null;
    }
    
    void prepareBatch() {
        if (isConnected()) {
            subscrLogger.finer("Preparing for a requests batch");
            declareBatch();
        }
    }
    
    void completeBatch() {
        if (isConnected()) {
            subscrLogger.finer("Completing a requests batch");
            // Closes the batch that prepareBatch opened.
            pushServerClient.unbatchRequest();
        }
    }

    /**
     * Declares a batch to the Server.
     */
    private void declareBatch() {
        try {
            // Each connected doSubscr, doResubscr and doDelete calls this on the caller's thread,
            // in call order, before its thread starts.
            pushServerClient.batchRequests(1);
        } catch (SubscrException e) {
            subscrLogger.finer("Connection closed while batching a request");
        }
    }
    
    /**
     * Dispatches a subscription request to the LS Client.<br>
     * If the connection is up, the request is committed to a
     * dedicated thread; otherwise the listener is notified without table keys.
     * @param items List of items to be subscribed.
     * @param fields Field names of interest.
     */
    void doSubscr(Item[] items, String[] fields) {
        final SubscriptionInfo info= new SubscriptionInfo(items, fields);
        if (isConnected()) {
            // Declared before the thread starts, so the batch is declared even if the thread runs
            // later.
            declareBatch();
            // subscription by dedicated thread
            ServerThread tmpThread= new ServerThread() {
                public void run() {
                    if (subscrLogger.isLoggable(Level.FINE)) {
                        subscrLogger.fine("subscribing "+info.toFullString());
                    }
                    subscr(info);
                }
            };
            tmpThread.start();
        } else {
            // Without a connection, the listener still gets the answer on a separate thread rather
            // than inside this call.
            ServerThread tmpThread= new ServerThread() {
                public void run() {
                    ask(info);
                }
            };
            // notification by dedicated thread
            tmpThread.start();
        }
    }
    
    /**
     * Dispatches a chain of subscription/unsubscription.
     * First the new subscription is submitted; then the old subscription is disposed of.
     * @param items List of items to be subscribed.
     * @param tableKeys Table keys for the subscription to be replaced.
     * @param fields Field names of interest.
     * @throws TableKeyException If table keys are supplied while the connection is down.
     */
    void doResubscr(Item[] items, SubscribedTableKey[] tableKeys, String[] fields) throws TableKeyException {
        final SubscriptionInfo info= new SubscriptionInfo(items, fields);
        if (isConnected()) {
            declareBatch();
            // subscription chaining by dedicated thread
            ServerThread tmpThread= new ServerThread() {
                public void run() {
                    if (subscrLogger.isLoggable(Level.FINE)) {
                        subscrLogger.fine("changing subscription for "+info.toFullString());
                    }
                    // The new subscription is made before the old one is removed. The old keys are
                    // deleted without notifying, so the listener gets only the onSubscr from
                    // subscr.
                    subscr(info);
                    SubscribedTableKey[] subscribedKeys= filterTableKeys(tableKeys);
                    if (subscrLogger.isLoggable(Level.FINE)) {
                        subscrLogger.fine("removing old subscription for "+info);
                        // filterTableKeys returns the same array when no key is null, so a
                        // different reference means some old keys were null and were dropped.
                        if (subscribedKeys != tableKeys) {
                            subscrLogger.fine("found items with failed subscription");
                        }
                    }
                    delete(items, subscribedKeys, false);
                }
            };
            tmpThread.start();
        } else {
            // with no connection, no table keys are expected
            checkTableKeys(tableKeys);
            ServerThread tmpThread= new ServerThread() {
                public void run() {
                    ask(info);
                }
            };
            tmpThread.start();
        }
    }
    
    /**
     * Dispatches an unsubscription request to the LS Client.<br>
     * If the connection is up, the request is committed to a
     * dedicated thread; otherwise the listener is just notified of the deletion.
     * @param items List of items to be deleted.
     * @param tableKeys Table keys for the subscription to be deleted.
     * @throws TableKeyException If table keys are supplied while the connection is down.
     */
    void doDelete(Item[] items, SubscribedTableKey[] tableKeys) throws TableKeyException {
        if (isConnected()) {
            declareBatch();
            // unsubscription by dedicated thread
            ServerThread tmpThread= new ServerThread() {
                public void run() {
                    SubscribedTableKey[] subscribedKeys= filterTableKeys(tableKeys);
                    if (subscrLogger.isLoggable(Level.FINE)) {
                        subscrLogger.fine("removing subscription for "+new SubscriptionInfo(items, null));
                        if (subscribedKeys != tableKeys) {
                            subscrLogger.fine("found items with failed subscription");
                        }
                    }
                    delete(items, subscribedKeys, true);
                }
            };
            tmpThread.start();
        } else {
            // with no connection, no table keys are expected
            checkTableKeys(tableKeys);
            ServerThread tmpThread= new ServerThread() {
                public void run() {
                    // A null key array skips the server, so only the onDelete notification is
                    // sent.
                    delete(items, null, true);
                }
            };
            tmpThread.start();
        }
    }
        
    /**
     * Dispatches a connection constraint request to the LS Client.<br>
     * If the connection is up, the constraint request is committed to a
     * dedicated thread; requests are applied in order of arrival.
     * @param constraints Contraint paramenters for the LS Client.
     */
    void doConstrain(final ConnectionConstraints constraints) {
        // Without a connection the constraints are dropped, with no notification.
        if (isConnected()) {
            synchronized(constrainRequests) {
                constrainRequests.addLast(constraints);
            }
            ServerThread tmpThread= new ServerThread() {
                public void run() {
                    // Threads may run in any order, but each takes the head of the queue under the
                    // mutex. Requests are therefore applied one at a time and in the order they
                    // were queued, whichever thread runs first.
                    synchronized(constrainMutex) {
                        ConnectionConstraints nextConstraints;
                        synchronized(constrainRequests) {
                            nextConstraints= (ConnectionConstraints)constrainRequests.removeFirst();
                        }
                        if (subscrLogger.isLoggable(Level.FINE)) {
                            subscrLogger.fine("applying constraints "+nextConstraints);
                        }
                        constrain(nextConstraints);
                    }
                }
            };
            // constraints by dedicated thread
            tmpThread.start();
        }
    }
    
    /**
     * Discards failed subscription keys (null elements) from the supplied array of table keys.
     * @param tableKeys The supplied array.
     * @return This available array or a shrink array version hat discards elements equal to null.
     * More precisely, it can be:<ul>
     * <li>tableKeys if the supplied array does not contain any null element.</li>
     * <li>null if all elements in the supplied array are null or if it is null itself.</li>
     * <li>A shrink copy of the supplied array without the null content if at least one element in
     * the supplied array is null and not all of them are null.</li></ul>
     */
    private SubscribedTableKey[] filterTableKeys(SubscribedTableKey[] tableKeys) {
        // Example: [k1, null, k2] gives a new array [k1, k2]; [null, null] gives null; an empty
        // array has no nulls and comes back unchanged.
        if (tableKeys != null) {
            int failed= 0;
            int i;
            for (i= 0; i < tableKeys.length; i++) {
                if (tableKeys[i] == null) failed++;
            }
            if (failed != 0) {
                if (failed == tableKeys.length) {
                    tableKeys= null;
                } else {
                    SubscribedTableKey[] oldTableKeys= tableKeys;
                    tableKeys= new SubscribedTableKey[oldTableKeys.length-failed];
                    int subscribed= 0;
                    for (i= 0; i < oldTableKeys.length; i++) {
                        if (oldTableKeys[i] != null) {
                            tableKeys[subscribed]= oldTableKeys[i];
                            subscribed++;
                        }
                    }
                }
            }
        }
        return tableKeys;
    }
    
    /**
     * Checks that no table key is supplied; used while the connection is down.
     * @param tableKeys Array of keys to be checked; it can be null.
     * @throws TableKeyException If any supplied table key is not null.
     */
    private void checkTableKeys(SubscribedTableKey[] tableKeys) throws TableKeyException {
        // An array of nothing but nulls passes, since those stand for failed subscriptions.
        if (tableKeys != null) {
            for (int i= 0; i < tableKeys.length; i++) {
                if (tableKeys[i] != null) {
                    throw new TableKeyException("key not allowed");
                }
            }
        }
    }
}
