package com.quatetia.sdk.netanalysis.model;

/**
 * State of the active network: its type, or NONE when there is no connected network.
 */
public enum NetworkStatus {
    WIFI,
    MOBILE,
    OTHER,
    NONE;

    public boolean isConnected() {
        return this != NONE;
    }

    @Override
    public String toString() {
        return name() + (isConnected() ? " (connected)" : " (not connected)");
    }
}
