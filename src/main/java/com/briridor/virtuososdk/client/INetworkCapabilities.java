package com.briridor.virtuososdk.client;

/**
 * The kind of network the device is on.
 */
public interface INetworkCapabilities {
    boolean isCellular();

    boolean isWifi();

    boolean isVpn();

    boolean isConnected();
}
