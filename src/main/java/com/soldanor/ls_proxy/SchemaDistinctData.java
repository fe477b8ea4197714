/*
 * Builds a bounded history on top of the raw handling of SchemaRawData. update lets
 * SchemaRawData.update build the event, appends that event to kept, and drops the oldest entry
 * once the list grows past length. getSnapshot hands that window to a new listener, oldest first.
 * Both reset and onRestart empty the window, and onRestart then throws, so a restart never carries
 * an old snapshot forward.
 */
package com.soldanor.ls_proxy;

import java.util.LinkedList;

/**
 * DISTINCT items: every update is an event of its own; the last ones are kept as the snapshot of
 * a new listener (as many as the snapshot length, or 10 when none is set). After a hole the new
 * snapshot may repeat updates already sent.
 */
class SchemaDistinctData extends SchemaRawData {
    /**
     * Used whenever the given snapshot length is zero or negative.
     */
    private static final int DEFAULT_LENGTH = 10;

    private final int length;
    private final boolean unfiltered;
    /**
     * Oldest update first, never more than length entries once update has returned.
     */
    private final LinkedList kept = new LinkedList();

    SchemaDistinctData(int distinctSnapshotLength, boolean unfiltered) {
        this.length = distinctSnapshotLength > 0 ? distinctSnapshotLength : DEFAULT_LENGTH;
        this.unfiltered = unfiltered;
    }

    boolean canRestart() {
        return ! unfiltered;
    }

    void onRestart(Item item) throws PushException {
        kept.clear();
        throw new PushUpdateException(3);
    }

    void reset() {
        super.reset();
        kept.clear();
    }

    UpdateEvent[] update(Item item, PushEvent event) throws PushException {
        UpdateEvent[] updates = super.update(item, event);
        // Only the first event is kept; SchemaRawData.update always returns an array of exactly
        // one.
        kept.addLast(updates[0]);
        // With length 10, the eleventh update makes the size 11, so the first one is dropped and
        // updates 2 to 11 remain.
        if (kept.size() > length) {
            kept.removeFirst();
        }
        return updates;
    }

    UpdateEvent[] getSnapshot(Item item) {
        return (UpdateEvent[]) kept.toArray(new UpdateEvent[kept.size()]);
    }
}
