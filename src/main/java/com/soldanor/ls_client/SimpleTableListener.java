/*
 * Callback contract used by SimpleTableManager: updates arrive with their 1-based item position
 * and with values already resolved by TableManager, and no names are attached.
 */
package com.soldanor.ls_client;

/**
 * Receives the updates of a table described by a {@link SimpleTableInfo}. Items are numbered from
 * 1; the values are the current ones, unchanged values included.
 */
public interface SimpleTableListener {
    void onUpdate(int itemPos, String[] values);

    void onSnapshotEnd(int itemPos);

    void onRawUpdatesLost(int itemPos, int lostUpdates);

    /** The table has been unsubscribed. */
    void onUnsubscr();
}
