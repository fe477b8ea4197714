/*
 * Carries the server's end cause. The value -1 stands for no cause and keeps it out of the
 * message, while new PushEndException(41) reads "Session closed by the server with cause 41".
 */
package com.soldanor.ls_client;

/**
 * The server closed the session ("END"), with its cause code or -1 when none was given.
 */
class PushEndException extends Exception {
    private final int endCode;

    PushEndException() {
        this(-1);
    }

    PushEndException(int endCode) {
        super("Session closed by the server" + (endCode == -1 ? "" : " with cause " + endCode));
        this.endCode = endCode;
    }

    int getEndCode() {
        return endCode;
    }
}
