/*
 * Callbacks per item: update for each event, onSnapshotEnd to mark the end of its snapshot, and
 * onException and onLostUpdates for failures and gaps.
 */
package com.soldanor.ls_proxy;

/**
 * Receives the updates of the items it listens to.
 */
public interface UpdateListener {
    void update(UpdateEvent event);

    void onSnapshotEnd(Item item);

    void onException(Item item, PushException e);

    /** lostUpdates is -1 when their number is not known. */
    void onLostUpdates(Item item, int lostUpdates);
}
