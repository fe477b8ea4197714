/*
 * Holds one parsed data line: the table code, the 1-based item position, and either an
 * end-of-snapshot flag, a count of lost updates, or values added one by one. TableManager.doUpdate
 * checks the flag first, then a positive overflow, and only otherwise treats the event as an
 * update.
 */
package com.soldanor.ls_client;

import java.util.ArrayList;

/**
 * One data line of the stream: the values of an item of a table, or its end of snapshot, or the
 * number of its updates lost.
 */
class ServerUpdateEvent {
    /**
     * Points to the same object as FastItemsListener.UNCHANGED, so values can be compared with it
     * using ==.
     */
    static final String UNCHANGED = FastItemsListener.UNCHANGED;

    private final String tableCode;
    private final int itemPos;
    private final boolean eos;
    private final int overflow;
    private final ArrayList values = new ArrayList();

    ServerUpdateEvent(String tableCode, String itemCode) {
        this(tableCode, itemCode, false, 0);
    }

    ServerUpdateEvent(String tableCode, String itemCode, boolean eos) {
        this(tableCode, itemCode, eos, 0);
    }

    ServerUpdateEvent(String tableCode, String itemCode, int overflow) {
        this(tableCode, itemCode, false, overflow);
    }

    private ServerUpdateEvent(String tableCode, String itemCode, boolean eos, int overflow) {
        this.tableCode = tableCode;
        // The item code must be a decimal integer; otherwise parseInt throws
        // NumberFormatException.
        this.itemPos = Integer.parseInt(itemCode);
        this.eos = eos;
        this.overflow = overflow;
    }

    void addValue(String value) {
        values.add(value);
    }

    String getTableCode() {
        return tableCode;
    }

    int getItemPos() {
        return itemPos;
    }

    boolean isEOS() {
        return eos;
    }

    int getOverflow() {
        return overflow;
    }

    String[] getValues() {
        // Returns a new array on each call, so a manager can overwrite the markers without
        // changing the stored list.
        return (String[]) values.toArray(new String[values.size()]);
    }

    public String toString() {
        return "event for table " + tableCode + " item " + itemPos + (eos ? " EOS" : overflow > 0 ? " lost " + overflow : " " + values);
    }
}
