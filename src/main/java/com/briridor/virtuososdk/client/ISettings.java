package com.briridor.virtuososdk.client;

import android.os.Bundle;

/**
 * The engine's settings.
 */
public interface ISettings {
    /** Cellular data allowed per period in MB; -1 unlimited. */
    ISettings setCellularDataQuota(long quota);

    long getCellularDataQuota();

    /** Battery level (0 to 1) below which downloads stop. */
    ISettings setBatteryThreshold(float threshold);

    float getBatteryThreshold();

    /** Whether an asset whose size changes on the origin is downloaded anew. */
    ISettings setResetOnContentSizeChange(boolean reset);

    /** Storage the engine may use, in MB. */
    ISettings setMaxStorageAllowed(long maxStorage);

    long getMaxStorageAllowed();

    /** Storage to leave free on the device, in MB. */
    long getHeadroom();

    /** Headers sent with every request; null clears them. */
    ISettings setGlobalRequestHeaders(Bundle headers);
}
