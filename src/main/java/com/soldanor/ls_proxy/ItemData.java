package com.soldanor.ls_proxy;

import com.soldanor.ls_client.SubscribedTableKey;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles all data associated to an item.
 * This class manages the packaging of received events and the transformation between server side
 * fields and client side fields associated to the item. It also stores and updates the state of the
 * subscription(s) for the item and manages the transformation between PushEvents and UpdateEvents.
 */
class ItemData {
  /** Incompatible with the item's schema state. */
  static final int INTERS_NOT_POSSIBLE = 4;
  /**
   * Added fields are of no use because the field schema for the item is not a known subset of the
   * fields.
   */
  static final int INTERS_UNUSABLE = 3;
  /** Added fields are of no use, because no field is requested. */
  static final int INTERS_EMPTY = 2;
  /**
   * Added fields have an intersection with the Item's fields and the item's state can be
   * reconstructed.
   */
  static final int INTERS_OK = 1;

  private static Logger eventsLogger = Logger.getLogger("com.soldanor.ls_proxy.events");

  private Item item;
  /**
   * The set of the fields that have to be notified for this Item.
   * Can be exactly the set requested by clients or a superset of it.
   */
  private SchemaData fields;
  /**
   * Contains UpdateListener objects mapped to the fields they are interested into.
   */
  private MiniMap listeners = new MiniMap();
  /**
   * True when the listener list is being iterated. An attempt to modify it causes an exception.
   */
  private boolean listenersLocked = false;
  /**
   * True between a confirm/clear pair.
   */
  private boolean active = false;
  /**
   * True between a subscribe/clear pair or between a subscribe/confirm pair.
   */
  private boolean changing = false;
  /**
   * The SubscribedTableKey object relative to the current item.
   * This is used to distinguish updates for items not anymore subscribed to; this could
   * happen in this scenario: item A is subscribed the first time, an unsubscribe begins
   * but is not processed yet, then A is subscribed again: in this case the old arriving
   * updates do not match with the old subscription key and so are discarded.
   */
  private SubscribedTableKey subscrKey = null;
  /**
   * A loss of events has been detected and a restart process is pending.
   */
  private boolean holePending = false;

  /**
   * Initializes the object.
   */
  ItemData(Item item) {
    this.item = item;
    fields = item.getNewSchemaData();
  }

  /**
   * Gets the Item owning this object.
   */
  Item getItem() {
    return item;
  }

  /**
   * Gets the SubscribedTableKey associated to the current item.
   */
  SubscribedTableKey getSubscrKey() {
    return subscrKey;
  }

  /**
   * Sets the SubscribedTableKey associated to the current item.
   */
  void setSubscrKey(SubscribedTableKey key) {
    subscrKey = key;
  }

  /**
   * Gets the SchemaData object relative to the item.
   */
  SchemaData getSchema() {
    return fields;
  }

  /**
   * Verifies if a given set of schema is useful for the Item.
   * @param schema the array of field names that are to be checked.
   * @return one of the INTERS_xxx constants describing the evaluation category; INTERS_OK
   * requires that a snapshot should be sent concurrently with the addition.
   */
  int checkAddListener(String[] schema) {
    if (!fields.isEmpty(true)) {
      // item has already at least one requested field, so adding fields could be useless
      if (!fields.isSubset(schema, true)) {
        if (!fields.canRestart()) {
          // what is needed to get the subscription has probably changed; so the fields map
          // would need to be rebuilt
          return INTERS_NOT_POSSIBLE;
        }
        if (!fields.canExtract()) {
          // received fields cannot be related to client-side names; so here too, stopping
          // the item and creating a new one would be better
          return INTERS_UNUSABLE;
        }
      }
      if (fields.isInters(schema, true)) {
        // some useful fields have been added: a snapshot event should be forced in order
        // to fill the new listeners
        return INTERS_OK;
      }
      // there is no intersection between existing fields and added fields, so adding has no effect
      return INTERS_EMPTY;
    }
    // no field is requested yet, so there is no snapshot to send
    return INTERS_EMPTY;
  }

  /**
   * Adds fields to the intersection requested for this item and to a listener.
   * NB checkAddListener must be called first.
   * @param l the listener interested in the fields.
   * @param schema the array of field names the the listener is interested in.
   */
  void addListener(UpdateListener l, String[] schema) throws RequestException {
    // Listeners are locked while sendEvent, sendError or sendLostUpdatesError walk the listener
    // map, so a callback that tries to add fields to this item is refused here instead of changing
    // the map mid-iteration.
    if (listenersLocked) {
      throw new RequestException(1);
    }
    // The listener map is updated before the field schema. Both steps run only after the lock
    // check, so a refusal leaves the item unchanged.
    addFieldsToListener(l, schema);
    fields.addListenerToFields(l, schema);
  }

  /**
   * Removes fields to the intersection requested for this item and from a listener.
   * @param l the listener interested in the set of removed fields.
   * @param schema the array of field names to be removed for the listener.
   */
  void removeListener(UpdateListener l, String[] schema) throws RequestException {
    // Same lock rule as addListener: a listener callback cannot remove fields while listeners are
    // being iterated.
    if (listenersLocked) {
      throw new RequestException(1);
    }
    // removeFieldsFromListener throws for a listener never added to this item; it throws before
    // fields.removeListenerFromFields runs, so the schema stays untouched.
    removeFieldsFromListener(l, schema);
    fields.removeListenerFromFields(l, schema);
  }

  /**
   * Adds the fields for a listener.
   * @param l the listener interested in the fields.
   * @param schema the array of field names the listener is interested in.
   */
  private void addFieldsToListener(UpdateListener l, String[] schema) {
    ListenerData listd = (ListenerData)listeners.get(l); // get listener data
    if (listd==null) {
      // listener newly added to item, so create a data object to track the listener's status
      listd = new ListenerData(l);
      listeners.put(l, listd);
    }
    listd.addSchema(schema); // add new fields
  }

  /**
   * Removes fields from a listener. If the fields for the listener become an empty set, the
   * listener is removed from the listener map.
   * @param l the listener interested in the set of removed fields.
   * @param schema the array of field names to be removed for the listener.
   */
  private void removeFieldsFromListener(UpdateListener l, String[] schema) throws RequestException {
    ListenerData listd = (ListenerData)listeners.get(l); // get listener data
    if (listd==null) {
      throw new RequestException(4);
    }
    listd.removeSchema(schema); // remove fields
    // Once a listener has no fields left it is dropped, so later events no longer reach it.
    if (!listd.isActive()) listeners.remove(l); // if empty remove the listener
  }

  /**
   * Checks the completeness of the schema for updates.
   * @return true if the schema completely describes the server side fields intersection.
   */
  boolean isSynched() {
    return fields.isSynched();
  }

  /**
   * Prepares the Item data structures for the subscription.
   */
  void prepareForSubscr() {
    fields.prepareForSubscr();
    // changing stays true until confirmSubscr or clearSubscr resets it; while true, isEmpty
    // reports false and the item is kept.
    changing = true;
  }

  /**
   * Closes "add or remove fields" operations.
   */
  void doneSubscr() {
    fields.doneSubscr();
  }

  /**
   * Checks if the item has a pending change, or if it is between different subscription
   * transactions.
   */
  boolean isChanging() {
    return changing;
  }

  /**
   * Confirms that the requested fields have been accepted.
   */
  void confirmFields() {
    // If fields were already requested before this confirmation, events between the old and the
    // new subscription may be missing. The next update then goes through onRestart.
    if (!fields.isEmpty(false)) {
      holePending = true; // if fields where requested, items may have been lost
      eventsLogger.fine("Events flow interrupted for " + item);
    }
    active = fields.confirmSubscr();
  }

  /**
   * Concludes an addition to the Item with outstanding requests.
   */
  void confirmSubscr() {
    changing = false;
  }

  /**
   * Necessary if an order "unsubscribe" was sent. Causes all objects filling a "subscribe" order
   * to be removed. confirmFields and confirmSubscr are not executed. For the meaning of
   * SubscribedTableKey see getSubscrKey().
   */
  void clearSubscr() {
    if (!fields.isEmpty(false)) {
      holePending = true; // if fields where requested, items may have been lost
      eventsLogger.fine("Events flow interrupted for " + item);
    }
    fields.clearSubscr();
    active = false;
    // Dropping the key makes events still arriving for the cancelled subscription fail the
    // identity check in ItemsManager.
    subscrKey = null;
    changing = false;
  }

  /**
   * Checks if the item subscription has been confirmed.
   */
  boolean isActive() {
    return active;
  }

  /**
   * Checks if the item can be discarded.
   * @return true if the item is neither changing nor active and its schema is synched.
   */
  boolean isEmpty() {
    return !isChanging() && !isActive() && isSynched();
  }

  /**
   * Processes an update event received from the server.
   * Any restart operation needed is done, and any data that needs to be forwarded to listeners is
   * returned as an array.
   */
  UpdateEvent[] update(PushEvent serverEvent) {
    UpdateEvent[] updates;
    // The restart happens lazily, on the first event after an interruption, so that event is
    // integrated onto the rebuilt state.
    if (holePending) {
      // there has been a loss of data
      eventsLogger.fine("Got event after an interruption for " + item);
      try {
        // calls onRestart, that refills all the current item state
        fields.onRestart(item);
        eventsLogger.fine("Holes allowed for " + item);
      } catch (PushException e2) {
        try {
          // Rethrowing lets the concrete exception type be matched. A PushUpdateException with
          // code 2 is reported as lost updates with count 0, code 3 with count -1 (unknown);
          // anything else becomes a generic error.
          e2.rethrow();
        } catch (PushUpdateException e) {
          // from the client point of view, the updates are not
          // completely aligned to the item
          int ec = e.getErrorCode();
          if (ec == 2) {
            eventsLogger.warning("Possible loss of events for " + item);
            sendLostUpdatesError(0);
          } else if (ec == 3) {
            eventsLogger.warning("Possible duplication or loss of events for " + item);
            sendLostUpdatesError(-1);
          } else {
            sendError(e2);
          }
        } catch (Exception e3) {
          // Any other rethrown type is reported with the original exception e2, not the rethrown
          // one.
          sendError(e2);
        }
      }
    }
    // Cleared even when onRestart failed: the failure is reported once above and not retried on
    // every following event.
    holePending = false;

    try {
      if (eventsLogger.isLoggable(Level.FINEST)) {
        eventsLogger.finest("Integrating " + serverEvent);
      }
      // The event is integrated even after a failed restart; listeners have already been warned
      // that data may be misaligned.
      updates = fields.update(item, serverEvent);
    } catch (PushException e) {
      // if an exception has raised, no updates can be generated
      eventsLogger.severe("Error integrating " + serverEvent);
      eventsLogger.log(Level.FINER, "Error integrating " + serverEvent, e);
      sendError(e);
      // An empty array makes the caller's send loop a no-op.
      updates = new UpdateEvent[0];
    }
    return updates;
  }

  /**
   * Processes an end of snapshot event received from the server.
   * Any snapshot end operation needed is done, and any data that needs to be forwarded to listeners is
   * returned as an array.
   */
  UpdateEvent[] endOfSnapshot() {
    UpdateEvent[] updates;
    try {
      if (eventsLogger.isLoggable(Level.FINEST))
        eventsLogger.finest("Managing end of snapshot notification for " + item);
      updates = fields.endOfSnapshot(item);
    } catch (PushException e) {
      // if an exception has raised, no updates can be generated
      eventsLogger.severe("Error managing end of snapshot notification for " + item);
      eventsLogger.log(Level.FINER,
          "Error managing end of snapshot notification for " + item, e);
      sendError(e);
      updates = new UpdateEvent[0];
    }
    return updates;
  }

  /**
   * Sends an update event to all listeners.
   */
  void sendEvent(UpdateEvent ce) {
    // Each callback's Throwable is swallowed so one failing listener cannot stop delivery to the
    // rest. The finally block releases the lock even if iteration itself fails.
    listenersLocked = true;
    try {
      Iterator i = listeners.values().iterator();
      while(i.hasNext()){
        ListenerData listd = (ListenerData)i.next();
        // EOS_EVENT is matched by identity and turned into onSnapshotEnd instead of an update
        // call.
        if(ce == SchemaData.EOS_EVENT){
          if (eventsLogger.isLoggable(Level.FINEST)) {
            eventsLogger.finest("Sending end of snapshot notification for " + item.toFullString() + " to the listeners");
          }
          try {
            listd.getListener().onSnapshotEnd(item);
          } catch (Throwable t) {}
        } else {
          if (eventsLogger.isLoggable(Level.FINEST)) {
            eventsLogger.finest("Sending " + ce + " to the listeners");
          }
          try {
            listd.getListener().update(ce);
          } catch (Throwable t) {}
        }
      }
    } finally {
      listenersLocked = false;
    }
  }

  /**
   * Sends snapshot data to a listener that have just been added. In this case only the listener
   * should receive the event, because it's not possible to determine which fields another listener
   * has already received.
   */
  void sendSnapshot(UpdateListener l) {
    // read the current state for the item
    UpdateEvent[] newevs = fields.getSnapshot(item);
    // send the issued events to the listener
    for (int j=0; j<newevs.length; j++) {
      // Only the new listener receives these events. Existing listeners already hold part of the
      // state, and replaying it to them could duplicate fields.
      if (eventsLogger.isLoggable(Level.FINEST)) {
        eventsLogger.finest("Sending " + newevs[j] + " as snapshot");
      }
      try {
        l.update(newevs[j]);
      } catch (Throwable t) {}
    }
    // If the snapshot is not complete yet, no end-of-snapshot notice is sent here.
    if(fields.isSnapshotCompleted()){
      try {
        l.onSnapshotEnd(item);
      } catch (Throwable t) {}
    }
  }

  /**
   * Sends an error event to all listeners.
   */
  void sendError(PushException e) {
    // Same locking and exception swallowing as sendEvent.
    listenersLocked = true;
    if (eventsLogger.isLoggable(Level.FINEST)) {
      eventsLogger.finest("Sending error " + e.getMessage() + " for " + item + " to the listeners");
    }
    try {
      Iterator i = listeners.values().iterator();
      while(i.hasNext()){
        ListenerData listd = (ListenerData)i.next();
        try {
          listd.getListener().onException(item, e);
        } catch (Throwable t) {}
      }
    } finally {
      listenersLocked = false;
    }
  }

  /**
   * Sends a lost update error event to all listeners. lostUpdates is the estimation of the number
   * of lost updates or -1 if the number is not known.
   */
  void sendLostUpdatesError(int lostUpdates) {
    // lostUpdates is 0 or -1 when called from update; ItemsManager passes the count taken from the
    // server event.
    listenersLocked = true;
    if (eventsLogger.isLoggable(Level.FINEST)) {
      eventsLogger.finest("Sending lost updates alert for " + item.toFullString() + " to the listeners");
    }
    try {
      Iterator i = listeners.values().iterator();
      while(i.hasNext()){
        ListenerData listd = (ListenerData)i.next();
        try {
          listd.getListener().onLostUpdates(item, lostUpdates);
        } catch (Throwable t) {}
      }
    } finally {
      listenersLocked = false;
    }
  }

}
