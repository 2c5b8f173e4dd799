package com.briridor.virtuososdk.client;

import android.os.Parcelable;

/**
 * A device of the account registered with the backplane.
 */
public interface IDownloadDevice extends Parcelable {
    /** The device's id. */
    String id();

    /** Whether this is the device the app runs on. */
    boolean isCurrentDevice();
}
