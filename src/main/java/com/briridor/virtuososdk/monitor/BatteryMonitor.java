/*
 * Keeps a battery percentage and a charging flag and tells observers when they change. The first
 * addObserver registers this receiver for battery-changed, power-connected and power-disconnected
 * broadcasts; removing the last observer, or release(), unregisters it and clears the list. While
 * registered, onReceive keeps both fields current; without observers, getLevel and isCharging read
 * the sticky battery broadcast on each call instead.
 */
package com.briridor.virtuososdk.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.briridor.common.utility.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Follows the battery's level and charger through the system's battery broadcasts, while it has
 * observers.
 */
@Singleton
public final class BatteryMonitor extends BroadcastReceiver implements IBatteryMonitor {
    /** Told when the battery changes. */
    public interface IBatteryObserver {
        void onBatteryLevelChanged(int level);

        void onPowerConnected();

        void onPowerDisconnected();
    }

    private final Context appContext;
    private final List<IBatteryObserver> observers = new CopyOnWriteArrayList<>();
    /**
     * -1 means not read yet; getLevel reads the battery broadcast for as long as it stays
     * negative.
     */
    private int level = -1;
    private boolean charging;

    @Inject
    public BatteryMonitor(@Named("ApplicationContext") Context context) {
        appContext = context;
    }

    @Override
    public synchronized void addObserver(IBatteryObserver observer) {
        if (observers.isEmpty()) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            // The battery broadcast is sticky: the current state comes back at once.
            Intent sticky = appContext.registerReceiver(this, filter);
            // Null when no battery broadcast exists yet; level and charging then keep their
            // values.
            if (sticky != null) update(sticky);
        }
        if (observer != null && !observers.contains(observer)) observers.add(observer);
    }

    @Override
    public synchronized void removeObserver(IBatteryObserver observer) {
        observers.remove(observer);
        if (observers.isEmpty()) release();
    }

    @Override
    public int getLevel() {
        // Without observers the receiver is not registered and level may be stale, so it is read
        // again; a null receiver only returns the sticky broadcast and registers nothing.
        if (level < 0 || observers.isEmpty()) {
            Intent sticky = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (sticky != null) update(sticky);
        }
        return level;
    }

    @Override
    public boolean isCharging() {
        getLevel();
        return charging;
    }

    @Override
    public void release() {
        observers.clear();
        // Unregistering throws when this receiver is not registered, as on a second release().
        try {
            appContext.unregisterReceiver(this);
        } catch (Exception e) {
            Logger.i("Battery monitor was not registered");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            charging = true;
            for (IBatteryObserver o : observers) o.onPowerConnected();
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            charging = false;
            for (IBatteryObserver o : observers) o.onPowerDisconnected();
        } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            int old = level;
            update(intent);
            // Observers hear only whole-percent changes: raw 44 then 45 of scale 200 both give 22,
            // so there is no call.
            if (old != level)
                for (IBatteryObserver o : observers) o.onBatteryLevelChanged(level);
        }
    }

    private void update(Intent battery) {
        int raw = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer percent: raw 45 of scale 50 gives 90. A missing level or a non-positive scale
        // reads as 100.
        level = raw < 0 || scale <= 0 ? 100 : raw * 100 / scale;
        charging = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }
}
