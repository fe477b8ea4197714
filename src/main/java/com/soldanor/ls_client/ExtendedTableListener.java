/*
 * Callback contract for tables described by item and field names. Every event carries the 1-based
 * item position and the item's name, and each update brings a new map from field name to current
 * value.
 */
package com.soldanor.ls_client;

import java.util.HashMap;

/**
 * Receives the updates of the items of an {@link ExtendedTableInfo}, with item names and the
 * current values mapped to their field names. Items are numbered from 1.
 */
public interface ExtendedTableListener {
    void onUpdate(int itemPos, String itemName, HashMap values);

    void onSnapshotEnd(int itemPos, String itemName);

    void onRawUpdatesLost(int itemPos, String itemName, int lostUpdates);

    void onUnsubscr(int itemPos, String itemName);
}
