/*
 * Immutable bandwidth reading with a connection flag; toString adds the not-connected marker only
 * when the flag is false.
 */
package com.soldanor.ls_proxy;

/**
 * The bandwidth used in the last period, in kbit/s, and whether a connection was up.
 */
public class BandwidthEvent {
    private final boolean connected;
    private final double bandwidth;

    BandwidthEvent(boolean connected, double bandwidth) {
        this.connected = connected;
        this.bandwidth = bandwidth;
    }

    public boolean isConnected() {
        return connected;
    }

    public double getBandwidth() {
        return bandwidth;
    }

    public String toString() {
        // For example, 12.5 with connected false prints "12.5 kbit/s (not connected)".
        return bandwidth + " kbit/s" + (connected ? "" : " (not connected)");
    }
}
