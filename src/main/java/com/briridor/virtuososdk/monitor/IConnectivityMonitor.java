package com.briridor.virtuososdk.monitor;

import android.content.Context;
import android.net.NetworkInfo;

/**
 * Tells its observers when the network changes.
 */
public interface IConnectivityMonitor {
    /** The network the device is on. */
    interface INetworkInfo {
        NetworkInfo.State getState();

        /** ConnectivityManager's network type. */
        int getType();

        boolean isConnected();

        boolean isAvailable();
    }

    /** Told when the network changes. */
    interface IOnConnectivityChangeObserver {
        void onConnectivityChange(INetworkInfo info, boolean noConnectivity);
    }

    void addObserver(IOnConnectivityChangeObserver observer);

    void removeObserver(IOnConnectivityChangeObserver observer);

    /** The network the device is on now. */
    INetworkInfo getUpdatedNetworkInfo(Context context);

    void release();
}
