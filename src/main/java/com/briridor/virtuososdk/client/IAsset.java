package com.briridor.virtuososdk.client;

import android.os.Parcelable;

import java.net.URL;

/**
 * A downloadable asset.
 */
public interface IAsset extends IIdentifier, Parcelable {
    /** The app's id of the asset. */
    String getAssetId();

    /** The engine's unique id of the asset. */
    String getUuid();

    /** The remote address of the asset. */
    String getAssetURL();

    /** The download status (10 complete, 13 blocked; see Common.AssetStatus). */
    int getDownloadStatus();

    /** Bytes downloaded so far. */
    double getCurrentSize();

    /** Bytes expected in all. */
    double getExpectedSize();

    /** The content length the origin reported. */
    double getContentLength();

    /** The part downloaded, 0 to 1. */
    double getFractionComplete();

    /** Whether the asset is downloaded for fast play. */
    boolean usesFastPlay();

    /** The address the player plays the downloaded asset from. */
    URL getPlaybackURL();
}
