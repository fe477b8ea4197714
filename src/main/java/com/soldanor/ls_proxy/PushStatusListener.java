/*
 * Callback for moves between connecting, streaming, polling and disconnected.
 */
package com.soldanor.ls_proxy;

/**
 * Receives the changes of the connection state.
 */
public interface PushStatusListener {
    void onConnecting();

    void onStreaming();

    void onPolling();

    void onDisconnected();
}
