/*
 * Base of the per-mode field bookkeeping. It keeps a FieldData for each field name and asks each
 * one whether it is used, active or synched. The subscription cycle goes through getSubscrSchema,
 * prepareForSubscr, doneSubscr, and then confirmSubscr or clearSubscr on the server's answer. The
 * last two reset the snapshot flag. Subclasses supply update, onRestart and getSnapshot. integrate
 * is a shared helper that matches values to active fields by position.
 */
package com.soldanor.ls_proxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The fields of an item, with their listeners and their state on the server, and the joining of
 * the server's updates into events for the listeners. The active fields, in the order they were
 * added, are the fields that the server sends; each kind handles the modes' own snapshot and
 * restart rules.
 */
abstract class SchemaData {
    /**
     * Stands for an end of snapshot among the events to send.
     */
    static final UpdateEvent EOS_EVENT = new ItemUpdateEvent(null);

    /**
     * Insertion order fixes the order of getActiveFields and getSubscrSchema, and integrate
     * matches the server's values to fields by that position.
     */
    private final LinkedHashMap fields = new LinkedHashMap();
    /**
     * Set by endOfSnapshot and setSnapshotCompleted, and cleared by reset on every confirm or
     * clear.
     */
    private boolean snapshotCompleted = false;

    /**
     * True when no field is active; an item with no fields counts as empty.
     */
    boolean isEmpty(boolean includePending) {
        Iterator iter = fields.values().iterator();
        while (iter.hasNext()) {
            if (((FieldData) iter.next()).isActive(includePending)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every name must be present and active, so an empty schema is always a subset.
     */
    boolean isSubset(String[] schema, boolean includePending) {
        for (int i = 0; i < schema.length; i++) {
            FieldData field = (FieldData) fields.get(schema[i]);
            if (field == null || ! field.isActive(includePending)) {
                return false;
            }
        }
        return true;
    }

    /**
     * One present and active name is enough; an empty schema never intersects.
     */
    boolean isInters(String[] schema, boolean includePending) {
        for (int i = 0; i < schema.length; i++) {
            FieldData field = (FieldData) fields.get(schema[i]);
            if (field != null && field.isActive(includePending)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the item may be subscribed again with other fields, with a hole in its updates.
     */
    boolean canRestart() {
        return true;
    }

    /**
     * Whether the values received can be told to the listeners by field name; they always can,
     * since fields are subscribed by name.
     */
    boolean canExtract() {
        return true;
    }

    /**
     * A FieldData is created the first time a name is seen. Fields are never removed here, only in
     * doneSubscr.
     */
    void addListenerToFields(UpdateListener listener, String[] schema) {
        for (int i = 0; i < schema.length; i++) {
            FieldData field = (FieldData) fields.get(schema[i]);
            if (field == null) {
                field = new FieldData(schema[i]);
                fields.put(schema[i], field);
            }
            field.addListener(listener);
        }
    }

    /**
     * Names that are not known are ignored; an emptied field stays until doneSubscr.
     */
    void removeListenerFromFields(UpdateListener listener, String[] schema) {
        for (int i = 0; i < schema.length; i++) {
            FieldData field = (FieldData) fields.get(schema[i]);
            if (field != null) {
                field.removeListener(listener);
            }
        }
    }

    /**
     * True only if every field is synched; an item with no fields counts as synched.
     */
    boolean isSynched() {
        Iterator iter = fields.values().iterator();
        while (iter.hasNext()) {
            if (! ((FieldData) iter.next()).isSynched()) {
                return false;
            }
        }
        return true;
    }

    void prepareForSubscr() {
        Iterator iter = fields.values().iterator();
        while (iter.hasNext()) {
            ((FieldData) iter.next()).prepareForSubscr();
        }
    }

    /**
     * Drops the fields that are neither used nor subscribed, once their request is out.
     */
    void doneSubscr() {
        Iterator iter = fields.values().iterator();
        while (iter.hasNext()) {
            FieldData field = (FieldData) iter.next();
            // Removed through the iterator so the map can change during the walk.
            if (! field.isUsed() && ! field.isActive(true)) {
                iter.remove();
            }
        }
    }

    /**
     * The fields to subscribe: those that listeners use.
     */
    String[] getSubscrSchema() {
        // Built from what the listeners use, not from what the server has, so it is the target of
        // the next request.
        ArrayList names = new ArrayList();
        Iterator iter = fields.values().iterator();
        while (iter.hasNext()) {
            FieldData field = (FieldData) iter.next();
            if (field.isUsed()) {
                names.add(field.getName());
            }
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    /**
     * Returns whether any field is subscribed now.
     */
    boolean confirmSubscr() {
        Iterator iter = fields.values().iterator();
        while (iter.hasNext()) {
            ((FieldData) iter.next()).confirmSubscr();
        }
        // The reset restarts the snapshot flag for the new subscription. isEmpty(false) counts
        // only active fields, not pending ones.
        reset();
        return ! isEmpty(false);
    }

    void clearSubscr() {
        Iterator iter = fields.values().iterator();
        while (iter.hasNext()) {
            ((FieldData) iter.next()).clearSubscr();
        }
        reset();
    }

    /**
     * Forgets what came from the previous subscription.
     */
    void reset() {
        snapshotCompleted = false;
    }

    boolean isSnapshotCompleted() {
        return snapshotCompleted;
    }

    void setSnapshotCompleted() {
        snapshotCompleted = true;
    }

    /**
     * The base sets the flag and returns only the marker; subclasses may add events or throw.
     */
    UpdateEvent[] endOfSnapshot(Item item) throws PushException {
        snapshotCompleted = true;
        return new UpdateEvent[] { EOS_EVENT };
    }

    /**
     * Rebuilt on every call, in insertion order, so it follows the latest confirmations.
     */
    FieldData[] getActiveFields() {
        ArrayList active = new ArrayList();
        Iterator iter = fields.values().iterator();
        while (iter.hasNext()) {
            FieldData field = (FieldData) iter.next();
            if (field.isActive(false)) {
                active.add(field);
            }
        }
        return (FieldData[]) active.toArray(new FieldData[active.size()]);
    }

    /**
     * Joins the values of a server event to the fields: an unchanged value keeps the field's value.
     */
    ItemUpdateEvent integrate(Item item, PushEvent event) throws PushException {
        FieldData[] active = getActiveFields();
        String[] values = event.getValues();
        // For example, three active fields with two values throw code 1.
        if (values.length != active.length) {
            throw new PushUpdateException(1);
        }
        ItemUpdateEvent update = new ItemUpdateEvent(item);
        for (int i = 0; i < active.length; i++) {
            String name = active[i].getName();
            // Compared by identity, so only the signal object itself means unchanged; the field
            // keeps and reports its stored value.
            if (values[i] == event.getUnchangedSignal()) {
                update.setUnchanged(name, active[i].getValue());
            } else if (active[i].update(values[i])) {
                update.setChanged(name, values[i]);
            } else {
                update.setUnchanged(name, values[i]);
            }
        }
        return update;
    }

    /**
     * Called on the first update after a hole in the updates; throws if the listeners must know.
     */
    abstract void onRestart(Item item) throws PushException;

    /**
     * Turns one server event into the events to send to the listeners, or throws a PushException
     * when the event cannot be joined to the item's state.
     */
    abstract UpdateEvent[] update(Item item, PushEvent event) throws PushException;

    /**
     * The events that bring a new listener to the current state.
     */
    abstract UpdateEvent[] getSnapshot(Item item);
}
