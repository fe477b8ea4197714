/*
 * Wraps the numeric table code that ServerManager assigned; ServerManager skips keys whose value
 * is null.
 */
package com.soldanor.ls_client;

/**
 * Identifies a table subscribed in a session.
 */
public class SubscribedTableKey {
    private final Integer keyValue;

    SubscribedTableKey(Integer keyValue) {
        this.keyValue = keyValue;
    }

    public Integer getKeyValue() {
        return keyValue;
    }

    public String toString() {
        return "table " + keyValue;
    }
}
