/*
 * Keeps a MERGE item's state. update folds each event into the field values through integrate and
 * then marks the snapshot as completed. getSnapshot rebuilds a single event from the active
 * fields' current values. Before the first update, getSnapshot returns an empty array.
 */
package com.soldanor.ls_proxy;

/**
 * MERGE items: the first update is the snapshot, and the current values are the state. A filtered
 * item gets over a hole with its next snapshot; an unfiltered one may have lost updates.
 */
class SchemaMergeData extends SchemaData {
    private final boolean unfiltered;

    SchemaMergeData(boolean unfiltered) {
        this.unfiltered = unfiltered;
    }

    boolean canRestart() {
        return ! unfiltered;
    }

    void onRestart(Item item) throws PushException {
        // A filtered item returns normally here; only an unfiltered one throws.
        if (unfiltered) {
            throw new PushUpdateException(2);
        }
    }

    UpdateEvent[] update(Item item, PushEvent event) throws PushException {
        ItemUpdateEvent update = integrate(item, event);
        setSnapshotCompleted();
        return new UpdateEvent[] { update };
    }

    UpdateEvent[] getSnapshot(Item item) {
        // No update has arrived yet, so there is nothing to report.
        if (! isSnapshotCompleted()) {
            return new UpdateEvent[0];
        }
        FieldData[] active = getActiveFields();
        ItemUpdateEvent snapshot = new ItemUpdateEvent(item);
        // Every active field is marked as changed, so the listener receives the full set of
        // current values as one event.
        for (int i = 0; i < active.length; i++) {
            snapshot.setChanged(active[i].getName(), active[i].getValue());
        }
        return new UpdateEvent[] { snapshot };
    }
}
