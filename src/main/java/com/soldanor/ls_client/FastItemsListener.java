/*
 * Callback contract for items subscribed one table per item. Values arrive unresolved, so a
 * listener tests each one against UNCHANGED by identity. Because the marker is built with new
 * String, only the marker itself passes the == test, never a server value with the same text.
 */
package com.soldanor.ls_client;

/**
 * Receives the updates of items subscribed as separate tables, with the values as they come from
 * the server: an unchanged value is the {@link #UNCHANGED} marker. Items are numbered from 1.
 */
public interface FastItemsListener {
    /** Marker for a value that has not changed since the previous update; compare it with ==. */
    String UNCHANGED = new String("UNCHANGED");

    void onUpdate(int itemPos, String[] values);

    void onSnapshotEnd(int itemPos);

    void onRawUpdatesLost(int itemPos, int lostUpdates);

    void onUnsubscr(int itemPos);
}
