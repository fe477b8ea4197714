/*
 * Carries the pause before a rebind. PushServerProxy.waitUpdate catches it and calls rebind, which
 * sleeps for this long only when the value is positive.
 */
package com.soldanor.ls_client;

/**
 * The stream connection has come to its end ("LOOP"): the session goes on through a rebind after
 * the given number of milliseconds.
 */
class PushLengthException extends Exception {
    private final long holdingMillis;

    PushLengthException(long holdingMillis) {
        this.holdingMillis = holdingMillis;
    }

    long getHoldingMillis() {
        return holdingMillis;
    }
}
