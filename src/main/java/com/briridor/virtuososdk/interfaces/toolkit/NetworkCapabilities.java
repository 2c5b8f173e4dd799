/*
 * Holds a fixed snapshot of four network flags handed in at construction and returns them
 * unchanged through INetworkCapabilities; nothing recomputes them later.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import com.briridor.virtuososdk.client.INetworkCapabilities;

/**
 * The kind of network the device is on, as the connectivity observers are told it.
 */
public class NetworkCapabilities implements INetworkCapabilities {
    private final boolean cellular;
    private final boolean wifi;
    private final boolean vpn;
    private final boolean connected;

    /**
     * All four arguments are booleans in the order cellular, wifi, vpn, connected, so a swapped
     * argument still compiles and silently misreports.
     */
    public NetworkCapabilities(boolean cellular, boolean wifi, boolean vpn, boolean connected) {
        this.cellular = cellular;
        this.wifi = wifi;
        this.vpn = vpn;
        this.connected = connected;
    }

    @Override
    public boolean isCellular() {
        return cellular;
    }

    @Override
    public boolean isWifi() {
        return wifi;
    }

    @Override
    public boolean isVpn() {
        return vpn;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }
}
