/*
 * Turns a group of items into one subscription request. getInfo copies every item's name into an
 * ExtendedTableInfo but takes all the other settings from the first item alone. items must hold at
 * least one entry, since getInfo and toFullString both read items[0].
 */
package com.soldanor.ls_proxy;

import com.soldanor.ls_client.ExtendedTableInfo;

import java.util.Arrays;

/**
 * Items of the same kind to be subscribed with the same fields. The first item gives the mode
 * and the other settings of the request.
 */
class SubscriptionInfo {
    /**
     * Stored as given, not copied, so later changes to the caller's array show up here.
     */
    private final Item[] items;
    private final String[] fields;

    SubscriptionInfo(Item[] items, String[] fields) {
        this.items = items;
        this.fields = fields;
    }

    Item[] getItems() {
        return items;
    }

    Item getItem(int i) {
        return items[i];
    }

    ExtendedTableInfo getInfo() {
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            names[i] = items[i].getName();
        }
        Item first = items[0];
        // The last argument is true for every mode except RAW.
        ExtendedTableInfo info = new ExtendedTableInfo(names, first.getMode(), fields, first.getMode() != Item.RAW);
        info.dataAdapter = first.getDataAdapter();
        info.selector = first.getSelector();
        info.requestedBufferSize = first.getBufferSize();
        info.requestedMaxFrequency = first.getMaxFrequency();
        info.unfilteredDispatching = first.isUnfiltered();
        // Set only for a positive length; zero or less leaves the field as ExtendedTableInfo has
        // it.
        if (first.getDistinctSnapshotLength() > 0) {
            info.distinctSnapshotLength = new Integer(first.getDistinctSnapshotLength());
        }
        return info;
    }

    public String toString() {
        return Arrays.asList(items).toString();
    }

    String toFullString() {
        // A null fields array leaves off the " with fields" part.
        return items[0].getMode() + " items " + this + (fields == null ? "" : " with fields " + Arrays.asList(fields));
    }
}
