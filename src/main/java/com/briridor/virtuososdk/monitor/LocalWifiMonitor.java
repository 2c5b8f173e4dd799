/*
 * A lazily created, process-wide single instance that passes the default network's internet
 * capability to observers as one boolean. The first addObserver registers a default-network
 * callback; capability changes report whether that network has internet, and loss reports false.
 * Removing the last observer, or release(), unregisters the callback, so the next addObserver
 * registers a new one. Observers added later are told nothing until the next network event.
 */
package com.briridor.virtuososdk.monitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its observers whether the device's network is usable: okay when a network with internet
 * comes up, not okay when it goes.
 */
public final class LocalWifiMonitor {
    /** Told whether the network is usable. */
    public interface IWifiCheckObserver {
        void isOkay(boolean isOkay);
    }

    private static LocalWifiMonitor instance;

    private final List<IWifiCheckObserver> observers = new CopyOnWriteArrayList<>();
    private ConnectivityManager.NetworkCallback callback;
    private ConnectivityManager connectivityManager;

    private LocalWifiMonitor() {
    }

    public static synchronized LocalWifiMonitor instance() {
        if (instance == null) instance = new LocalWifiMonitor();
        return instance;
    }

    public synchronized void addObserver(IWifiCheckObserver observer) {
        if (observer != null && !observers.contains(observer)) observers.add(observer);
        // Registers only once. If the connectivity service is missing, the observer stays listed
        // and callback stays null, so the next addObserver tries again.
        if (callback == null) {
            ConnectivityManager cm = (ConnectivityManager) CommonUtil.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            connectivityManager = cm;
            callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                    // Fires on every capability update, so observers can get the same value more
                    // than once; nothing filters out repeats.
                    notifyObservers(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
                }

                @Override
                public void onLost(Network network) {
                    notifyObservers(false);
                }
            };
            cm.registerDefaultNetworkCallback(callback);
        }
    }

    public synchronized void removeObserver(IWifiCheckObserver observer) {
        observers.remove(observer);
        if (observers.isEmpty()) release();
    }

    public synchronized void release() {
        observers.clear();
        if (callback != null) {
            connectivityManager.unregisterNetworkCallback(callback);
            // Cleared so that addObserver knows to register a new callback.
            callback = null;
        }
    }

    /**
     * Runs on the callback's thread outside the lock; the copy-on-write list lets it iterate while
     * observers are added or removed.
     */
    private void notifyObservers(boolean okay) {
        for (IWifiCheckObserver o : observers) o.isOkay(okay);
    }
}
