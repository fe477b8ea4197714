/*
 * Delivers the events of an ExtendedTableInfo table to an ExtendedTableListener. Each 1-based
 * position is turned into an item name by indexing the info's items at itemPos - 1. Values are
 * first resolved by TableManager and then keyed by field name.
 */
package com.soldanor.ls_client;

import java.util.HashMap;

/**
 * A table subscribed with an ExtendedTableListener.
 */
class ExtendedTableManager extends TableManager {
    private final ExtendedTableInfo info;
    private final ExtendedTableListener listener;

    ExtendedTableManager(ExtendedTableInfo info, ExtendedTableListener listener) {
        super(info, false);
        this.info = info;
        this.listener = listener;
    }

    /**
     * Pairs values with field names by position and stops at the shorter array: three values and
     * two fields give a two-entry map, and the third value is dropped.
     */
    static HashMap fieldMap(ExtendedTableInfo info, String[] values) {
        HashMap map = new HashMap();
        for (int i = 0; i < values.length && i < info.fields.length; i++) {
            map.put(info.fields[i], values[i]);
        }
        return map;
    }

    void onUpdate(int itemPos, String[] values) {
        // resolve runs first so that UNCHANGED markers are already replaced by the previous values
        // when the map is built.
        resolve(itemPos, values);
        listener.onUpdate(itemPos, info.items[itemPos - 1], fieldMap(info, values));
    }

    void onSnapshotEnd(int itemPos) {
        listener.onSnapshotEnd(itemPos, info.items[itemPos - 1]);
    }

    void onRawUpdatesLost(int itemPos, int lostUpdates) {
        listener.onRawUpdatesLost(itemPos, info.items[itemPos - 1], lostUpdates);
    }

    void notifyUnsub() {
        for (int i = 0; i < info.items.length; i++) {
            listener.onUnsubscr(i + 1, info.items[i]);
        }
    }
}
