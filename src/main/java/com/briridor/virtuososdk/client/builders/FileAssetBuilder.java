package com.briridor.virtuososdk.client.builders;

import java.net.URL;

/**
 * Builds the params of an asset downloaded as one file.
 */
public class FileAssetBuilder extends AssetParams.Builder<FileAssetBuilder> {
    /** The params of a file asset. */
    public static class FileAssetParams extends AssetParams {
        FileAssetParams(String assetId, URL url, boolean addToQueue, String metadata) {
            super(assetId, url, addToQueue, metadata);
        }
    }

    public FileAssetParams build() {
        check();
        return new FileAssetParams(assetId, manifestUrl, addToQueue, metadata);
    }
}
