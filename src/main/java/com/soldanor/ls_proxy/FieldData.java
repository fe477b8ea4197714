/*
 * Tracks one field's last value and listener count, and reconciles that usage with whether the
 * field is subscribed. prepareForSubscr flags a pending toggle when usage and subscription
 * disagree. confirmSubscr then flips the active flag, dropping the value on deactivation, and
 * clearSubscr resets everything.
 */
package com.soldanor.ls_proxy;

class FieldData {
    private String fieldName;
    private int listenersCount = 0;
    private String value = null;
    private boolean active = false;
    //changing means that the subscription state of the field is being toggled,
    //because its usage by listeners is not consistent with its active state
    private boolean changing = false;

    FieldData(String fieldName) {
        this.fieldName = fieldName;
    }

    String getName() {
        return fieldName;
    }

    /**
     * Only the count is kept; the listener itself is not stored.
     */
    void addListener(UpdateListener listener) {
        listenersCount++;
    }

    void removeListener(UpdateListener listener) {
        listenersCount--;
    }

    boolean isUsed() {
        return (listenersCount > 0);
    }

    String getValue() {
        return value;
    }

    /**
     * Returns whether the value differs, treating null as a value: null to "a" or "a" to null is a
     * change, null to null is not.
     */
    boolean update(String newValue) {
        boolean valueChanged = false;
        if (value != null && newValue != null) {
            if (! value.equals(newValue)) {
                valueChanged = true;
            }
        } else if (value != null || newValue != null) {
            valueChanged = true;
        }
        value = newValue;
        return valueChanged;
    }

    /**
     * Passing true also counts a field whose toggle is pending, in either direction.
     */
    boolean isActive(boolean includePendingSubscriptions) {
        boolean result;
        if (includePendingSubscriptions) {
            result = (active || changing);
        } else {
            result = active;
        }
        return result;
    }

    boolean isSynched() {
        return (isUsed() == isActive(false));
    }

    void prepareForSubscr() {
        if (isSynched()) {
            changing = false;
        } else {
            changing = true;
        }
    }

    boolean isChanging() {
        return changing;
    }

    void confirmSubscr() {
        if (changing) {
            active = ! active;
            if (! active) {
                value = null;
            }
            changing = false;
        }
    }

    void clearSubscr() {
        active = false;
        value = null;
        changing = false;
    }
}
