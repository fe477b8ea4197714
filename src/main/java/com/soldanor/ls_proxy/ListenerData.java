/*
 * Tracks the field names one UpdateListener asked for on an item; it stays active while any name
 * remains.
 */
package com.soldanor.ls_proxy;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The fields that one listener asked for on an item; a field asked twice is removed twice.
 */
class ListenerData {
    private final UpdateListener listener;
    /**
     * A list rather than a set, so each add counts once per name. After adding {a, b} twice and
     * removing it once, {a, b} is left and the listener is still active. Removing a name that is
     * absent changes nothing.
     */
    private final ArrayList fields = new ArrayList();

    ListenerData(UpdateListener listener) {
        this.listener = listener;
    }

    UpdateListener getListener() {
        return listener;
    }

    void addSchema(String[] schema) {
        fields.addAll(Arrays.asList(schema));
    }

    void removeSchema(String[] schema) {
        for (int i = 0; i < schema.length; i++) {
            fields.remove(schema[i]);
        }
    }

    boolean isActive() {
        return ! fields.isEmpty();
    }
}
