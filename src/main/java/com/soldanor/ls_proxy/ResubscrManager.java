/*
 * Queues ItemData entries that are out of step with the server and later turns each one into a
 * single SubscrHandler request. checkItem and removeItem maintain the queue. doSubscr drains it
 * inside one prepareBatch/completeBatch pair, on the handler that is current when it starts.
 */
package com.soldanor.ls_proxy;

import com.soldanor.ls_client.SubscribedTableKey;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the items whose fields on the server no longer match what their listeners use, and on
 * doSubscr sends one request for each, in one batch: a subscription for an item not subscribed,
 * a new subscription in place of the old one when its fields change, a deletion when no field is
 * used. An item waiting for the answer to its previous request waits for its turn.
 */
class ResubscrManager {
    private static Logger subscrLogger = Logger.getLogger("com.soldanor.ls_proxy.subscriptions");

    /**
     * Despite its name, this is the ConnectionHandler. The SubscrHandler is fetched from it on
     * each doSubscr, so requests go to the handler of the phase current at that moment.
     */
    private final ConnectionHandler subscrHandler;
    /**
     * An item queued twice is sent once, in the order it was first queued.
     */
    private final LinkedHashSet pending = new LinkedHashSet();

    ResubscrManager(ConnectionHandler subscrHandler) {
        this.subscrHandler = subscrHandler;
    }

    void checkItem(ItemData itd) {
        // An item with a request in flight is not queued; it must be checked again once that
        // request is answered.
        if (! itd.isChanging() && ! itd.isSynched()) {
            pending.add(itd);
        }
    }

    void removeItem(ItemData itd) {
        pending.remove(itd);
    }

    void doSubscr() {
        if (pending.isEmpty()) {
            return;
        }
        SubscrHandler handler = subscrHandler.getSubscrHandler();
        handler.prepareBatch();
        Iterator iter = pending.iterator();
        while (iter.hasNext()) {
            ItemData itd = (ItemData) iter.next();
            // Checked again because an item's state can change between checkItem and this loop.
            if (itd.isChanging() || itd.isSynched()) {
                continue;
            }
            Item[] items = new Item[] { itd.getItem() };
            String[] fields = itd.getSchema().getSubscrSchema();
            // A key is passed only while the item is active, that is, already subscribed, so that
            // it can be replaced or deleted.
            SubscribedTableKey[] keys = itd.isActive() ? new SubscribedTableKey[] { itd.getSubscrKey() } : null;
            // The schema is read before prepareForSubscr. doneSubscr runs even when the request is
            // refused, so the item's field state moves on either way.
            itd.prepareForSubscr();
            try {
                // No used fields means a delete. Used fields with a key means a resubscription.
                // Used fields without a key means a new subscription.
                if (fields.length == 0) {
                    handler.doDelete(items, keys);
                } else if (keys != null) {
                    handler.doResubscr(items, keys, fields);
                } else {
                    handler.doSubscr(items, fields);
                }
            } catch (SubscrHandler.TableKeyException e) {
                subscrLogger.log(Level.SEVERE, "Request refused for " + itd.getItem().toFullString(), e);
            }
            itd.doneSubscr();
        }
        // Skipped items are dropped as well; they come back only through a later checkItem.
        pending.clear();
        handler.completeBatch();
    }
}
