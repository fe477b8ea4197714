/*
 * Delivers a table's events to a SimpleTableListener without names or previous values. onUpdate
 * resolves UNCHANGED markers in place and then passes the same array on. The unsubscription is
 * told once for the whole table.
 */
package com.soldanor.ls_client;

/**
 * A table subscribed with a SimpleTableListener.
 */
class SimpleTableManager extends TableManager {
    private final SimpleTableListener listener;

    SimpleTableManager(SimpleTableInfo info, SimpleTableListener listener) {
        super(info, false);
        this.listener = listener;
    }

    void onUpdate(int itemPos, String[] values) {
        resolve(itemPos, values);
        listener.onUpdate(itemPos, values);
    }

    void onSnapshotEnd(int itemPos) {
        listener.onSnapshotEnd(itemPos);
    }

    void onRawUpdatesLost(int itemPos, int lostUpdates) {
        listener.onRawUpdatesLost(itemPos, lostUpdates);
    }

    void notifyUnsub() {
        listener.onUnsubscr();
    }
}
