/*
 * Delivers a table's events to a HandyTableListener, passing the previous values that
 * TableManager.resolve returns next to the resolved current ones. The commandLogic flag, handed to
 * TableManager, makes those previous values per key. Item names exist only when the info is an
 * ExtendedTableInfo.
 */
package com.soldanor.ls_client;

/**
 * A table subscribed with a HandyTableListener, with or without command logic.
 */
class FullTableManager extends TableManager {
    private final SimpleTableInfo info;
    private final HandyTableListener listener;

    FullTableManager(SimpleTableInfo info, HandyTableListener listener, boolean commandLogic) {
        super(info, commandLogic);
        this.info = info;
        this.listener = listener;
    }

    private String getItemName(int itemPos) {
        // Returns null for a plain SimpleTableInfo, which carries no item names; otherwise item 1
        // maps to items[0].
        return info instanceof ExtendedTableInfo ? ((ExtendedTableInfo) info).items[itemPos - 1] : null;
    }

    void onUpdate(int itemPos, String[] values) {
        String[] oldValues = resolve(itemPos, values);
        listener.onUpdate(itemPos, getItemName(itemPos), oldValues, values);
    }

    void onSnapshotEnd(int itemPos) {
        listener.onSnapshotEnd(itemPos, getItemName(itemPos));
    }

    void onRawUpdatesLost(int itemPos, int lostUpdates) {
        listener.onRawUpdatesLost(itemPos, getItemName(itemPos), lostUpdates);
    }

    void notifyUnsub() {
        if (info instanceof ExtendedTableInfo) {
            String[] items = ((ExtendedTableInfo) info).items;
            for (int i = 0; i < items.length; i++) {
                listener.onUnsubscr(i + 1, items[i]);
            }
        } else {
            // With no item list, one call with position 0 and no name stands for the whole table.
            listener.onUnsubscr(0, null);
        }
    }
}
