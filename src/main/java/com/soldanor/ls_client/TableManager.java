/*
 * Base of every table manager. It exposes the request settings of its SimpleTableInfo through
 * getters, and doUpdate sorts each event into end of snapshot, lost updates or values for the
 * subclass hooks. Subclasses call resolve from onUpdate to fill UNCHANGED markers from the state
 * kept per item, or per item and key under command logic. The state map is touched only by the
 * reading thread, so it takes no lock.
 */
package com.soldanor.ls_client;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * A subscribed table: what its request sends, and the delivery of its updates to its listener.
 * Only the reading thread of the session calls doUpdate.
 */
abstract class TableManager {
    private final SimpleTableInfo info;
    private final boolean commandLogic;
    /**
     * Positions of the key and command fields in the schema; they are used only with command
     * logic.
     */
    private final int keyPos, commandPos;

    // last values of each item, or with command logic of each item and key
    private final HashMap states = new HashMap();

    /**
     * With command logic the fields named "key" and "command" in the schema, or else the first two
     * fields, hold the key and the command of each update.
     */
    TableManager(SimpleTableInfo info, boolean commandLogic) {
        this.info = info;
        this.commandLogic = commandLogic;
        // Splits on single spaces. A schema "last key command" gives keyPos 1 and commandPos 2,
        // while "a b c" gives the defaults 0 and 1.
        List names = Arrays.asList(info.schema.split(" "));
        this.keyPos = names.contains("key") ? names.indexOf("key") : 0;
        this.commandPos = names.contains("command") ? names.indexOf("command") : 1;
    }

    String getGroup() {
        return info.group;
    }

    String getMode() {
        return info.mode;
    }

    String getSchema() {
        return info.schema;
    }

    String getDataAdapter() {
        return info.dataAdapter;
    }

    String getSelector() {
        return info.selector;
    }

    boolean isSnapshot() {
        return info.snapshot;
    }

    Integer getDistinctSnapshotLength() {
        return info.distinctSnapshotLength;
    }

    Integer getStart() {
        return info.start;
    }

    Integer getEnd() {
        return info.end;
    }

    boolean isUnfiltered() {
        return info.unfilteredDispatching;
    }

    Double getMaxFrequency() {
        return info.requestedMaxFrequency;
    }

    Integer getMaxBufferSize() {
        return info.requestedBufferSize;
    }

    void doUpdate(ServerUpdateEvent event) {
        int itemPos = event.getItemPos();
        // The end-of-snapshot flag takes precedence over the overflow count, and the overflow
        // count takes precedence over values.
        if (event.isEOS()) {
            onSnapshotEnd(itemPos);
        } else if (event.getOverflow() > 0) {
            onRawUpdatesLost(itemPos, event.getOverflow());
        } else {
            onUpdate(itemPos, event.getValues());
        }
    }

    /**
     * Puts the previous values in place of the unchanged markers and returns those previous values,
     * or null for the first update. With command logic a DELETE forgets its key.
     */
    String[] resolve(int itemPos, String[] values) {
        // Without command logic, state is kept per item position. With it, state is kept per item
        // and key, so item 2 with key "X" is stored under "2 X". An update too short to hold the
        // key falls back to the item entry.
        Object stateKey = new Integer(itemPos);
        if (commandLogic && keyPos < values.length) {
            stateKey = itemPos + " " + values[keyPos];
        }
        String[] old = (String[]) states.get(stateKey);
        for (int i = 0; i < values.length; i++) {
            if (values[i] == ServerUpdateEvent.UNCHANGED) {
                // A marker with no earlier value, or beyond the earlier array, becomes null. For
                // old {"a","b"} and values {UNCHANGED,"c",UNCHANGED}, the result is
                // {"a","c",null}.
                values[i] = (old == null || i >= old.length) ? null : old[i];
            }
        }
        // A DELETE drops the key's state, so a later update for the same key starts with old null.
        // Any other update stores a copy, so a listener changing its array cannot alter the state.
        if (commandLogic && commandPos < values.length && "DELETE".equals(values[commandPos])) {
            states.remove(stateKey);
        } else {
            states.put(stateKey, values.clone());
        }
        return old;
    }

    abstract void onUpdate(int itemPos, String[] values);

    abstract void onSnapshotEnd(int itemPos);

    abstract void onRawUpdatesLost(int itemPos, int lostUpdates);

    /**
     * Tells the listener that the table is no longer subscribed.
     */
    abstract void notifyUnsub();
}
