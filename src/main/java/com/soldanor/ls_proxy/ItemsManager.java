package com.soldanor.ls_proxy;

import com.soldanor.ls_client.SubscribedTableKey;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Receives commands to add and remove item listeners and manages the items.
 */
class ItemsManager {
  private static Logger stateLogger = Logger.getLogger("com.soldanor.ls_proxy.state");

  /**
   * Nesting depth of transactions. Subscription changes are flushed through
   * resubscrManager.doSubscr only when the depth returns to 0.
   */
  private int tranLevel = 0;
  
  /**
   * Maps items to ItemData objects, that are used to store status and listeners for a single item.
   */
  private final HashMap cache = new HashMap();

  /**
   * Component used to track items for proper subscriptions.
   */
  private final ResubscrManager resubscrManager;

  /**
   * Construction.
   * @param subscrHandler the ConnectionHandler to receive subscriptions and unsubscriptions for
   * the items.
   */
  ItemsManager(ConnectionHandler subscrHandler) {
    resubscrManager = new ResubscrManager(subscrHandler);
  }

  /**
   * Adds a new listener to a given Item.
   * @param listener the listener that subscribes to the Item updates.
   * @param item the Item to be tracked for updates.
   * @param schema array of item field names that the listener wants to receive.
   */
  void addListener(UpdateListener listener, Item item, String[] schema) {
    ItemData itd = (ItemData)cache.get(item);
    if (itd==null) {
      if (stateLogger.isLoggable(Level.FINE)) {
        stateLogger.fine("Adding " + item.toFullString() + " with fields "
            + Arrays.asList(schema));
      }
      itd = new ItemData(item);
      cache.put(item, itd);
    } else {
      if (stateLogger.isLoggable(Level.FINE)) {
        stateLogger.fine("Adding to " + item.toFullString() + "; new fields " + Arrays.asList(schema));
      }
    }

    // evaluate the item
    int tp = itd.checkAddListener(schema);
    // Both rejections leave the item's listeners and schema untouched and skip checkItem; only the
    // requesting listener is told, through onException.
    if (tp==ItemData.INTERS_NOT_POSSIBLE) {
      stateLogger.severe("Fields " + Arrays.asList(schema) + " could not be added to "
          + item.toFullString() + " - A different item should be used.");
      RequestException e = new RequestException(2);
      try {
        listener.onException(item, e);
      } catch (Throwable t) {}
    } else if (tp==ItemData.INTERS_UNUSABLE) {
      stateLogger.severe("Fields " + Arrays.asList(schema) + " could not be added to "
          + item.toFullString() + " - A different item should be used.");
      RequestException e = new RequestException(2);
      try {
        listener.onException(item, e);
      } catch (Throwable t) {}
    } else {
      // add the listener to the item data
      try {
        // ItemData.addListener throws only when called from inside a listener callback of the same
        // item. The throw happens before any change is made.
        itd.addListener(listener, schema);
      } catch (RequestException e) {
        // should never happen
        stateLogger.severe("Unexpected error while adding fields for " + item.toFullString()
            + "; Item state may be inconsistent");
        try {
          listener.onException(item, e);
        } catch (Throwable t) {}
      }
      // check if the item needs adjustments (it could even be not subscribed!)
      resubscrManager.checkItem(itd);
      if (tp==ItemData.INTERS_OK) {
        // the addition was made with a real intersection, so we need to send
        // the snapshot immediately to the new listener.
        if (stateLogger.isLoggable(Level.FINEST)) {
          stateLogger.finest("Sending internal snapshot data for " + item.toFullString());
        }
        // The snapshot goes only to the new listener, built from the state already held locally,
        // and only when its fields overlap the item's fields.
        itd.sendSnapshot(listener);
      }
    }
  }

  /**
   * Removes a listener from a given Item.
   */
  void removeListener(UpdateListener listener, Item item, String[] schema) {
    ItemData itd = (ItemData)cache.get(item);
    if (itd==null) {
      // An unknown item is reported to the listener rather than thrown to the caller.
      RequestException e = new RequestException(6);
      try {
        listener.onException(item, e);
      } catch (Throwable t) {}
    } else {
      try {
        if (stateLogger.isLoggable(Level.FINE)) {
          stateLogger.fine("Removing fields " + Arrays.asList(schema) + " from " + item.toFullString());
        }
        itd.removeListener(listener, schema);
      } catch (RequestException e) {
        // should never happen
        stateLogger.severe("Unexpected error while removing fields for " + item.toFullString()
            + "; Item state may be inconsistent");
        try {
          listener.onException(item, e);
        } catch (Throwable t) {}
      }
      // check if the item needs adjustments
      resubscrManager.checkItem(itd);
    }
  }

  void startTran() {
    if(tranLevel == 0){
    }
    tranLevel++;
    stateLogger.finer("Starting transaction; " + tranLevel + " active transactions");
  }

  void endTran() {
    // An unmatched endTran is ignored. Only the outermost end triggers doSubscr.
    if(tranLevel==0){
      return;
    } else {
      tranLevel--;
      if(tranLevel==0){
        stateLogger.finer("Completing last active transaction");
        resubscrManager.doSubscr();
      } else {
        stateLogger.finer("Completing transaction; " + tranLevel + " active transactions");
      }
    }
  }

  void startTrans(int trans) {
    if(tranLevel == 0){
    }
    // Restores a depth saved by endTrans: if endTrans returned 3 and flushed, startTrans(3) brings
    // the depth back to 3.
    tranLevel += trans;
    stateLogger.finer("Restoring " + trans + " transactions; " + tranLevel + " active transactions");
  }

  int endTrans() {
    int current;
    // Collapses all nesting at once, flushes a single time and returns the former depth; it
    // returns 0 without flushing when no transaction is open.
    if(tranLevel==0){
      current = 0;
    } else {
      current = tranLevel;
      tranLevel = 0;
      stateLogger.finer("Completing all active transactions");
      resubscrManager.doSubscr();
    }
    return current;
  }

  /**
   * Sets the SubscribedTableKey to an ItemData object and confirms its fields; needed to match
   * future updates received with the right data structure.
   */
  void onSnapshot(Item pItem, SubscribedTableKey pKey) {
    ItemData itd = (ItemData)cache.get(pItem);
    // A missing entry means the item was removed before its confirmation arrived.
    if (itd==null) {
      if (stateLogger.isLoggable(Level.FINEST)) {
        stateLogger.finest("Got out of date subscription confirmation for " + pItem.toFullString());
      }
    } else {
      if (stateLogger.isLoggable(Level.FINEST)) {
        stateLogger.finest("Got subscription confirmation for " + pItem.toFullString());
      }
      // The key must be set before confirmFields so that events tagged with this key pass the
      // identity check in onValues.
      itd.setSubscrKey(pKey);
      itd.confirmFields();
    }
  }

  /**
   * Signals that an item subscription has been processed.
   */
  void onConfirm(Item item) {
    ItemData itd = (ItemData)cache.get(item);
    if (itd!=null) {
      if (stateLogger.isLoggable(Level.FINEST)) {
        stateLogger.finest("Checking pending changes for " + item.toFullString());
      }
      itd.confirmSubscr();
      // The item is forgotten only when it is neither changing nor active and its schema is
      // synched.
      if(itd.isEmpty()){
        resubscrManager.removeItem(itd);
        cache.remove(item);
      } else {
        resubscrManager.checkItem(itd);
      }
    }
  }

  /**
   * Receives a "values" event and processes the relative item; calls sendEvent to send
   * updates to the interested listeners.
   */
  void onValues(PushEvent itemEvent) {
    ItemData itd = (ItemData)cache.get(itemEvent.getItem());
    boolean outofdate = true;
    if (itd!=null){
      SubscribedTableKey eKey = itemEvent.getSubscrKey();
      // Keys are compared by reference. Events from an earlier subscription of the same item carry
      // a different key object and are dropped.
      if (eKey==itd.getSubscrKey()) {
        outofdate = false;
        if (stateLogger.isLoggable(Level.FINEST)) {
          stateLogger.finest("Got a new update for " + itemEvent.getItem().toFullString());
        }
        // process fields and build listener events.
        UpdateEvent[] snap = itd.update(itemEvent);
        // send the updates to the listeners.
        for (int k=0; k<snap.length; k++) {
          // Each produced event is delivered to every listener in the order returned.
          itd.sendEvent(snap[k]);
        }
      }
    }
    if (outofdate) {
      if (stateLogger.isLoggable(Level.FINEST)) {
        stateLogger.finest("Got an out of date update for " + itemEvent.getItem().toFullString());
      }
    }
  }

  void onSnapshotEnd(PushEvent eosEvent) {
    ItemData itd = (ItemData)cache.get(eosEvent.getItem());
    boolean outofdate = true;
    if (itd!=null){
      SubscribedTableKey eKey = eosEvent.getSubscrKey();
      if (eKey==itd.getSubscrKey()) {
        outofdate = false;
        if (stateLogger.isLoggable(Level.FINEST)) {
          stateLogger.finest("Got an end of snapshot marker for " + eosEvent.getItem().toFullString());
        }
        // process fields and build the end of snapshot listener events.
        UpdateEvent[] snap = itd.endOfSnapshot();
        // send the updates to the listeners.
        for (int k=0; k<snap.length; k++) {
          itd.sendEvent(snap[k]);
        }
      }
    }
    if (outofdate) {
      if (stateLogger.isLoggable(Level.FINEST)) {
        stateLogger.finest("Got an out of date end of snapshot marker for " + eosEvent.getItem().toFullString());
      }
    }
  }

  /**
   * Processes a lost updates event.
   */
  void onUpdatesLost(PushEvent lostUpdatesEvent) {
    ItemData itd = (ItemData)cache.get(lostUpdatesEvent.getItem());
    boolean outofdate = true;
    if (itd!=null){
      SubscribedTableKey eKey = lostUpdatesEvent.getSubscrKey();
      if (eKey==itd.getSubscrKey()) {
        outofdate = false;
        stateLogger.severe("Got an update lost alert for " + lostUpdatesEvent.getItem().toFullString());
        // The lost count comes from the server event and is passed on as is.
        itd.sendLostUpdatesError(lostUpdatesEvent.getLostUpdates());
      }
    }
    if (outofdate) {
      if (stateLogger.isLoggable(Level.FINEST)) {
        stateLogger.finest("Got an out of date update lost alert for " + lostUpdatesEvent.getItem().toFullString());
      }
    }
  }

  /**
   * Manages the subscription error received from the server.
   */
  void onSubscrError(Item pItem, PushException pe) {
    ItemData itd = (ItemData)cache.get(pItem);
    if (itd==null) {
      // the subscription is not active anymore, the error can be ignored
      if (stateLogger.isLoggable(Level.FINEST)) {
        stateLogger.finest("Got an out of date subscription error alert for " + pItem.toFullString());
      }
    } else {
      stateLogger.severe("Subscription error for " + pItem.toFullString());
      stateLogger.log(Level.FINER, "Subscription error for " + pItem.toFullString(), pe);
      // Clearing the key makes events from the failed subscription count as out of date.
      itd.setSubscrKey(null);
      itd.sendError(pe);
    }
  }

  /**
   * Sends an error notice to the listeners of the item, if the subscription key is current.
   */
  void onPushError(Item item, Object filter, PushException pe) {
    ItemData itd = (ItemData)cache.get(item);
    boolean outofdate = true;
    // filter is compared by reference with the current subscription key, as in onValues.
    if(itd != null && filter == itd.getSubscrKey()){
      outofdate = false;
      stateLogger.severe("Push error for " + item.toFullString());
      stateLogger.log(Level.FINER, "Push error for " + item.toFullString(), pe);
      itd.sendError(pe);
    }
    if (outofdate) {
      if (stateLogger.isLoggable(Level.FINEST)) {
        stateLogger.finest("Got an out of date push error alert for " + item.toFullString());
      }
    }
  }

  /**
   * Restores the subscriptions to the items using their correct schemas.
   */
  void redoSubscriptions() {
    stateLogger.fine("Reviewing all subscriptions");
    Iterator it = cache.values().iterator();
    while(it.hasNext()){
      ItemData itd = (ItemData)it.next();
      // first we clear the subscription. If the item is not subscribed, nothing
      // has to change; otherwise the old subscription must be cancelled.
      itd.clearSubscr();
      // check if the item needs adjustments
      resubscrManager.checkItem(itd);
    }
  }

  /**
   * Clears the subscriptions that have been lost at the disconnection time, by removing all
   * the items from the cache.
   */
  void clearSubscriptions() {
    stateLogger.fine("Removing all subscriptions");
    // Listener registrations are dropped together with the items, and no listener is notified
    // here.
    cache.clear();
  }

}
