/*
 * Refused listener request identified by a code that selects its message from MESSAGES.
 */
package com.soldanor.ls_proxy;

/**
 * A listener request that cannot be carried out.
 */
public class RequestException extends PushException {
    /**
     * Codes 0, 3 and 5 give a null message; a code outside 0 to 6 throws
     * ArrayIndexOutOfBoundsException in the constructor.
     */
    private static final String[] MESSAGES = {
        null,
        "Listeners of the item cannot change while they are notified",
        "Fields cannot be added to the item; a different item should be used",
        null,
        "Listener not found for the item",
        null,
        "Item not found"
    };

    private final int errorCode;

    RequestException(int errorCode) {
        super(MESSAGES[errorCode]);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
