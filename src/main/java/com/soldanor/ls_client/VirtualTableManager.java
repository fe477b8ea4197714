/*
 * Subscribes every item of an ExtendedTableInfo as its own one-item table and sends all their
 * events to a single listener. getItemManager builds, for index i, a TableManager whose callbacks
 * ignore the position the server gives and pass i + 1 to the outer onUpdate, onSnapshotEnd,
 * onRawUpdatesLost and notifyUnsub. Those methods choose the call by the listener's runtime type.
 * FastItemsListener gets positions only. ExtendedTableListener and HandyTableListener also get the
 * item name, read from info.items at position minus one.
 */
package com.soldanor.ls_client;

/**
 * The items of an ExtendedTableInfo subscribed as tables of one item each, with one listener for
 * all: the item of each table is told to the listener by its position in the info.
 */
class VirtualTableManager extends TableManager {
    private final ExtendedTableInfo info;
    /**
     * Held as Object so that one field can take any of the three listener kinds; the package
     * constructors accept only those kinds, which is why every dispatch chain can treat its last
     * else as HandyTableListener.
     */
    private final Object listener;

    VirtualTableManager(ExtendedTableInfo info, ExtendedTableListener listener) {
        this(info, (Object) listener);
    }

    VirtualTableManager(ExtendedTableInfo info, FastItemsListener listener) {
        this(info, (Object) listener);
    }

    VirtualTableManager(ExtendedTableInfo info, HandyTableListener listener) {
        this(info, (Object) listener);
    }

    /**
     * The casts in the three package constructors all route here, so the listener kind is fixed
     * for the life of the manager.
     */
    private VirtualTableManager(ExtendedTableInfo info, Object listener) {
        super(info, false);
        this.info = info;
        this.listener = listener;
    }

    int getNumItems() {
        // Valid indexes for getItemName and getItemManager run from 0 to this count minus one.
        return info.items.length;
    }

    String getItemName(int i) {
        return info.items[i];
    }

    /**
     * The table of the item at index i; its only item comes from the server as item 1.
     */
    TableManager getItemManager(final int i) {
        // Each anonymous manager captures i and drops the server's itemPos. The 1-based i + 1 is
        // what the listeners see, and info.items[itemPos - 1] maps it back to the name.
        return new TableManager(info, false) {
            void onUpdate(int itemPos, String[] values) {
                // For i = 2, an update reaches the listener as position 3 with the name
                // info.items[2].
                VirtualTableManager.this.onUpdate(i + 1, values);
            }

            void onSnapshotEnd(int itemPos) {
                VirtualTableManager.this.onSnapshotEnd(i + 1);
            }

            void onRawUpdatesLost(int itemPos, int lostUpdates) {
                VirtualTableManager.this.onRawUpdatesLost(i + 1, lostUpdates);
            }

            void notifyUnsub() {
                VirtualTableManager.this.notifyUnsub(i + 1);
            }
        };
    }

    void onUpdate(int itemPos, String[] values) {
        // A FastItemsListener returns before resolve, so for that kind resolve never runs and no
        // previous values are computed.
        if (listener instanceof FastItemsListener) {
            ((FastItemsListener) listener).onUpdate(itemPos, values);
            return;
        }
        // The array from resolve goes only to a HandyTableListener, next to the new values; an
        // ExtendedTableListener gets a field map built from the new values alone.
        String[] oldValues = resolve(itemPos, values);
        if (listener instanceof ExtendedTableListener) {
            ((ExtendedTableListener) listener).onUpdate(itemPos, info.items[itemPos - 1], ExtendedTableManager.fieldMap(info, values));
        } else {
            ((HandyTableListener) listener).onUpdate(itemPos, info.items[itemPos - 1], oldValues, values);
        }
    }

    void onSnapshotEnd(int itemPos) {
        if (listener instanceof FastItemsListener) {
            ((FastItemsListener) listener).onSnapshotEnd(itemPos);
        } else if (listener instanceof ExtendedTableListener) {
            ((ExtendedTableListener) listener).onSnapshotEnd(itemPos, info.items[itemPos - 1]);
        } else {
            ((HandyTableListener) listener).onSnapshotEnd(itemPos, info.items[itemPos - 1]);
        }
    }

    void onRawUpdatesLost(int itemPos, int lostUpdates) {
        if (listener instanceof FastItemsListener) {
            ((FastItemsListener) listener).onRawUpdatesLost(itemPos, lostUpdates);
        } else if (listener instanceof ExtendedTableListener) {
            ((ExtendedTableListener) listener).onRawUpdatesLost(itemPos, info.items[itemPos - 1], lostUpdates);
        } else {
            ((HandyTableListener) listener).onRawUpdatesLost(itemPos, info.items[itemPos - 1], lostUpdates);
        }
    }

    private void notifyUnsub(int itemPos) {
        if (listener instanceof FastItemsListener) {
            ((FastItemsListener) listener).onUnsubscr(itemPos);
        } else if (listener instanceof ExtendedTableListener) {
            ((ExtendedTableListener) listener).onUnsubscr(itemPos, info.items[itemPos - 1]);
        } else {
            ((HandyTableListener) listener).onUnsubscr(itemPos, info.items[itemPos - 1]);
        }
    }

    void notifyUnsub() {
        // Tells the listener that every item was unsubscribed, by position: with three items it is
        // called for 1, 2 and 3, in that order.
        for (int i = 0; i < info.items.length; i++) {
            notifyUnsub(i + 1);
        }
    }
}
