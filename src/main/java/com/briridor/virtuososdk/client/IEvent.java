package com.briridor.virtuososdk.client;

import android.os.Parcelable;

/**
 * An analytics event the engine raised.
 */
public interface IEvent extends Parcelable {
    String name();

    String assetId();

    long numericData();
}
