package com.briridor.virtuososdk.manifestparsing;

import com.briridor.virtuososdk.client.builders.AssetParams;

/**
 * Parses the manifests of new segmented assets.
 */
public interface IManifestParseManager {
    /** Parses the new asset's manifest and stores what it chose; the asset is queued or failed. */
    void parseAsset(AssetParams params);
}
