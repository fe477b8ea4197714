/*
 * Rejected item description identified by a code that selects its message from MESSAGES.
 */
package com.soldanor.ls_proxy;

/**
 * An item described in a way its mode does not allow.
 */
public class ItemException extends PushException {
    /**
     * Indexed by errorCode: codes 0 and 7 give a null message, and a code outside 0 to 8 throws
     * ArrayIndexOutOfBoundsException in the constructor.
     */
    private static final String[] MESSAGES = {
        null,
        "Unknown mode",
        "Buffer size is for MERGE and DISTINCT items only",
        "Maximum frequency is not for RAW items",
        "Snapshot length is for DISTINCT items only",
        "Item name missing",
        "Mode missing",
        null,
        "Unfiltered dispatching is not for RAW items"
    };

    private final int errorCode;

    ItemException(int errorCode) {
        super(MESSAGES[errorCode]);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
