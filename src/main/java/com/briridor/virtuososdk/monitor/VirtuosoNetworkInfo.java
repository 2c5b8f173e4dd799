/*
 * Wraps a framework NetworkInfo that may be null behind the monitor interface, so callers never
 * test for null. With no info, the state is DISCONNECTED, the type is TYPE_DUMMY and both flags
 * are false; otherwise each call delegates to the wrapped object.
 */
package com.briridor.virtuososdk.monitor;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The framework's network info as the monitors hand it on; no network reads as disconnected.
 */
public final class VirtuosoNetworkInfo implements IConnectivityMonitor.INetworkInfo {
    private final NetworkInfo info;

    private VirtuosoNetworkInfo(NetworkInfo info) {
        this.info = info;
    }

    @SuppressWarnings("deprecation")
    public static IConnectivityMonitor.INetworkInfo wrapNetworkInfo(NetworkInfo info) {
        return new VirtuosoNetworkInfo(info);
    }

    @SuppressWarnings("deprecation")
    @Override
    public NetworkInfo.State getState() {
        return info != null ? info.getState() : NetworkInfo.State.DISCONNECTED;
    }

    @SuppressWarnings("deprecation")
    @Override
    public int getType() {
        return info != null ? info.getType() : ConnectivityManager.TYPE_DUMMY;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean isConnected() {
        return info != null && info.isConnected();
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean isAvailable() {
        return info != null && info.isAvailable();
    }
}
