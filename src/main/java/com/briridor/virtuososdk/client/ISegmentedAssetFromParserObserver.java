package com.briridor.virtuososdk.client;

/**
 * Told when a segmented asset that was asked for asynchronously has been created, or could not be
 * (8 creation failed, 9 duplicate asset id).
 */
public interface ISegmentedAssetFromParserObserver {
    void complete(ISegmentedAsset asset, int error, boolean addedToQueue);
}
