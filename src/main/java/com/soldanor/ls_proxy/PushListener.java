/*
 * Implemented by ConnectionHandler. Each callback carries the phase of the SubscrHandler that
 * produced it, so answers from a phase that is no longer current can be dropped.
 */
package com.soldanor.ls_proxy;

import com.soldanor.ls_client.SubscribedTableKey;

/**
 * Receives the outcome of the requests of a SubscrHandler and the events of its subscriptions,
 * each with the phase of the handler.
 */
interface PushListener {
    /** tableKeys is null when nothing was subscribed on the server. */
    void onSubscr(int phase, Item[] items, SubscribedTableKey[] tableKeys);

    void onSubscrError(int phase, Item[] items, PushException e);

    void onDelete(int phase, Item[] items);

    void onValues(int phase, PushEvent event);

    void onSnapshotEnd(int phase, PushEvent event);

    void onUpdatesLost(int phase, PushEvent event);
}
