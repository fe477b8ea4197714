/*
 * Checked signal that a request reached a ServerManager after its close; it always carries the
 * same message.
 */
package com.soldanor.ls_client;

/**
 * Thrown by a ServerManager that has been closed in the meantime.
 */
class PhaseException extends Exception {
    PhaseException() {
        super("Connection closed");
    }
}
