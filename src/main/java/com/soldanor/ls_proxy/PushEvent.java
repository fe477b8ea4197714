/*
 * Carries one of three kinds of event, chosen by the constructor. The values constructor makes an
 * update. The item-only constructor has no values and no lost count. The third carries a
 * lost-update count with no values. The subscription key and the unchanged signal start null and
 * are set afterwards. The schema classes use the signal to tell which values the server left
 * unchanged.
 */
package com.soldanor.ls_proxy;

import com.soldanor.ls_client.SubscribedTableKey;

import java.util.Arrays;

/**
 * An event of a subscribed item: its values as the server sent them, its end of snapshot or its
 * lost updates.
 */
class PushEvent {
    private final Item item;
    private final String[] values;
    private final int lostUpdates;
    private SubscribedTableKey subscrKey = null;
    /**
     * Compared with == by the schema classes. While it stays null, any null entry in the values
     * counts as unchanged.
     */
    private String unchangedSignal = null;

    PushEvent(Item item, String[] values) {
        this.item = item;
        this.values = values;
        this.lostUpdates = 0;
    }

    PushEvent(Item item) {
        this(item, null);
    }

    PushEvent(Item item, int lostUpdates) {
        this.item = item;
        this.values = null;
        this.lostUpdates = lostUpdates;
    }

    Item getItem() {
        return item;
    }

    String[] getValues() {
        return values;
    }

    int getLostUpdates() {
        return lostUpdates;
    }

    SubscribedTableKey getSubscrKey() {
        return subscrKey;
    }

    void setSubscrKey(SubscribedTableKey subscrKey) {
        this.subscrKey = subscrKey;
    }

    /**
     * The value that stands for "unchanged" among the values; compared by identity.
     */
    String getUnchangedSignal() {
        return unchangedSignal;
    }

    void setUnchangedSignal(String unchangedSignal) {
        this.unchangedSignal = unchangedSignal;
    }

    public String toString() {
        // For example, "event for " plus the item's full string, then " with values [1, 2]" when
        // values are present.
        return "event for " + item.toFullString() + (values == null ? "" : " with values " + Arrays.asList(values));
    }
}
