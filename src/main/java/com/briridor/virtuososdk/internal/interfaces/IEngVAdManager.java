package com.briridor.virtuososdk.internal.interfaces;

/**
 * The ads of assets.
 */
public interface IEngVAdManager {
    /** Sends an ad's tracking beacon: 1 impression, 2 tracking, 3 error. */
    void sendTrackingResponse(int type, int id);

    /** The asset's ads. */
    com.briridor.virtuososdk.client.ads.IVideoAdPackage fetchAdsForAsset(com.briridor.virtuososdk.client.IAsset asset);
}
