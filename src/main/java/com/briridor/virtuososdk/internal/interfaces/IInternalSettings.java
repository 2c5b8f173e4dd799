package com.briridor.virtuososdk.internal.interfaces;

import android.os.Bundle;

import com.briridor.virtuososdk.client.ISettings;

/**
 * The engine's own view of the settings.
 */
public interface IInternalSettings extends ISettings {
    /** When the current cellular quota period began, in seconds. */
    long getCellularDataQuotaStart();

    /** Begins a new cellular quota period now. */
    void resetCellularDataQuotaStart();

    /** The folder downloads go to (relative to the app's files unless absolute). */
    String getDestinationPath();

    boolean destinationPathIsAbsolute();

    /** Reloads the stored settings. */
    IInternalSettings refresh();

    boolean getRemoveNotificationOnPause();

    Bundle getGlobalRequestHeaders();

    int getHTTPConnectionTimeout();

    int getHTTPSocketTimeout();

    int getSegmentErrorHttpCode();

    /** The battery threshold in percent. */
    int getBatteryThresholdAsInt();

    int getDownloadThrottle();

    void setDownloadThrottle(int throttle);
}
