package com.briridor.virtuososdk.monitor;

/**
 * Tells its observers when the battery changes.
 */
public interface IBatteryMonitor {
    void addObserver(BatteryMonitor.IBatteryObserver observer);

    void removeObserver(BatteryMonitor.IBatteryObserver observer);

    /** The battery level in percent. */
    int getLevel();

    boolean isCharging();

    void release();
}
