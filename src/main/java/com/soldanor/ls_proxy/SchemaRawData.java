/*
 * Passes each event straight through as one UpdateEvent built by integrate, and keeps nothing for
 * a snapshot. SchemaDistinctData reuses this update and adds its own history of events.
 */
package com.soldanor.ls_proxy;

/**
 * RAW items (and unfiltered COMMAND items): every update is an event of its own and there is no
 * snapshot, so a hole in the updates cannot be made good.
 */
class SchemaRawData extends SchemaData {

    boolean canRestart() {
        return false;
    }

    void onRestart(Item item) throws PushException {
        throw new PushUpdateException(2);
    }

    UpdateEvent[] update(Item item, PushEvent event) throws PushException {
        return new UpdateEvent[] { integrate(item, event) };
    }

    UpdateEvent[] getSnapshot(Item item) {
        return new UpdateEvent[0];
    }
}
