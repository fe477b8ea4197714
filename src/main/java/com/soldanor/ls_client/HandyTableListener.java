/*
 * Callback contract used by FullTableManager. Every event carries the 1-based position and the
 * item name. Updates pair the values seen before for that item, or for that key under command
 * logic, with the resolved current values.
 */
package com.soldanor.ls_client;

/**
 * Receives each update with the previous values next to the current ones. With command logic the
 * previous values are those of the same key. Items are numbered from 1; the item name is null
 * for a {@link SimpleTableInfo}, and so is oldValues for a first update. For a
 * {@link SimpleTableInfo} the unsubscription comes once, with item 0.
 */
public interface HandyTableListener {
    void onUpdate(int itemPos, String itemName, String[] oldValues, String[] values);

    void onSnapshotEnd(int itemPos, String itemName);

    void onRawUpdatesLost(int itemPos, String itemName, int lostUpdates);

    void onUnsubscr(int itemPos, String itemName);
}
