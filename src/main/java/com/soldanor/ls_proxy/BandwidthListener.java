/*
 * Callback that delivers one BandwidthEvent per measurement.
 */
package com.soldanor.ls_proxy;

/**
 * Receives the bandwidth measured at each period.
 */
public interface BandwidthListener {
    void bwUpdate(BandwidthEvent event);
}
