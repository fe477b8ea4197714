/*
 * Holds the state of a COMMAND item as one stored row per key value. update finds the key and
 * command positions among the active fields, fills unchanged values from the stored row, and marks
 * each field changed or unchanged. It then stores the row, or removes it on a DELETE. getSnapshot
 * replays the stored rows as ADD events. A restart cannot be joined: the rows are dropped and code
 * 3 is thrown.
 */
package com.soldanor.ls_proxy;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * COMMAND items: the state is a row for each key, added, updated and deleted by the command
 * field; an unchanged value is the one of the same key. The key and command fields must be among
 * the subscribed fields.
 */
class SchemaCommandMatchData extends SchemaData {
    /**
     * Maps a key value to a row aligned with the active fields at the time it was stored; it keeps
     * the order in which keys were first added.
     */
    private final LinkedHashMap rows = new LinkedHashMap();

    void onRestart(Item item) throws PushException {
        rows.clear();
        // Clearing before throwing means the listeners are told and later updates start from empty
        // rows.
        throw new PushUpdateException(3);
    }

    void reset() {
        super.reset();
        rows.clear();
    }

    UpdateEvent[] update(Item item, PushEvent event) throws PushException {
        FieldData[] active = getActiveFields();
        String[] values = event.getValues();
        if (values.length != active.length) {
            throw new PushUpdateException(1);
        }
        int keyPos = -1, commandPos = -1;
        for (int i = 0; i < active.length; i++) {
            if (active[i].getName().equals(Item.KEY_FIELD)) {
                keyPos = i;
            } else if (active[i].getName().equals(Item.COMMAND_FIELD)) {
                commandPos = i;
            }
        }
        // Without both fields, or with an unchanged key, the row cannot be identified.
        if (keyPos == -1 || commandPos == -1 || values[keyPos] == event.getUnchangedSignal()) {
            throw new PushUpdateException(4);
        }
        String key = values[keyPos];
        String[] row = (String[]) rows.get(key);
        String[] newRow = new String[values.length];
        ItemUpdateEvent update = new ItemUpdateEvent(item);
        for (int i = 0; i < values.length; i++) {
            // For a new key, old is null, so an unchanged value becomes null and every field is
            // reported as changed.
            String old = row == null ? null : row[i];
            newRow[i] = values[i] == event.getUnchangedSignal() ? old : values[i];
            // For a stored row [k1, c, 10] and incoming [k1, U, 11], where U is the unchanged
            // signal, the new row is [k1, c, 11]. The key and command are reported unchanged and
            // the third field changed.
            if (row == null || (old == null ? newRow[i] != null : ! old.equals(newRow[i]))) {
                update.setChanged(active[i].getName(), newRow[i]);
            } else {
                update.setUnchanged(active[i].getName(), newRow[i]);
            }
        }
        // The DELETE row is removed, but its event is still returned to the listeners.
        if (Item.DELETE_COMMAND.equals(newRow[commandPos])) {
            rows.remove(key);
        } else {
            rows.put(key, newRow);
        }
        return new UpdateEvent[] { update };
    }

    /**
     * One ADD for each row.
     */
    UpdateEvent[] getSnapshot(Item item) {
        FieldData[] active = getActiveFields();
        UpdateEvent[] snapshot = new UpdateEvent[rows.size()];
        Iterator iter = rows.values().iterator();
        for (int r = 0; iter.hasNext(); r++) {
            String[] row = (String[]) iter.next();
            ItemUpdateEvent add = new ItemUpdateEvent(item);
            // Both lengths bound the loop because the active fields may have changed since the row
            // was stored.
            for (int i = 0; i < row.length && i < active.length; i++) {
                String name = active[i].getName();
                // The command field always shows ADD here, whatever command the row was stored
                // with.
                add.setChanged(name, name.equals(Item.COMMAND_FIELD) ? Item.ADD_COMMAND : row[i]);
            }
            snapshot[r] = add;
        }
        return snapshot;
    }
}
