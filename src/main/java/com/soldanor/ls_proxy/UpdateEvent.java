/*
 * A read-only view of one update, passed to UpdateListener.update and looked up by field name;
 * getFieldNames gives the names to ask for.
 */
package com.soldanor.ls_proxy;

/**
 * The values of an item after an update; the updated value of a field is null if it has not
 * changed.
 */
public interface UpdateEvent {
    Item getItem();

    String getValue(String fieldName);

    String getUpdatedValue(String fieldName);

    String[] getFieldNames();
}
