package com.briridor.virtuososdk.client;

/**
 * An asset downloaded as segments (HLS, DASH).
 */
public interface ISegmentedAsset extends IAsset {
    /** The local folder of its segments. */
    String getLocalBaseDir();
}
