package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.builders.AssetParams;

/**
 * Hands new assets to the service for manifest parsing.
 */
public interface IParsingServiceManager {
    /** Asks the service to parse the new asset's manifest. */
    void addNewAsset(IEngVSegmentedFile asset, AssetParams params);
}
