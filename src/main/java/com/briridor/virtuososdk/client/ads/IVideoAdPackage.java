package com.briridor.virtuososdk.client.ads;

/**
 * An asset's ads.
 */
public interface IVideoAdPackage {
    /** The ads as the player is handed them inline. */
    String getInlineAdResponse();
}
