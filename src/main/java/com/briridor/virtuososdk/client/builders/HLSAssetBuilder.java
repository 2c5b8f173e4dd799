package com.briridor.virtuososdk.client.builders;

import java.net.URL;

/**
 * Builds the params of an HLS asset.
 */
public class HLSAssetBuilder extends AssetParams.Builder<HLSAssetBuilder> {
    private int desiredVideoBitrate;

    /** The params of an HLS asset. */
    public static class HLSAssetParams extends AssetParams {
        final int desiredVideoBitrate;

        HLSAssetParams(String assetId, URL url, boolean addToQueue, String metadata, int desiredVideoBitrate) {
            super(assetId, url, addToQueue, metadata);
            this.desiredVideoBitrate = desiredVideoBitrate;
        }

        public int getDesiredVideoBitrate() {
            return desiredVideoBitrate;
        }
    }

    /** The video bitrate to download; the closest variant is chosen. */
    public HLSAssetBuilder desiredVideoBitrate(int bitrate) {
        this.desiredVideoBitrate = bitrate;
        return this;
    }

    public HLSAssetParams build() {
        check();
        return new HLSAssetParams(assetId, manifestUrl, addToQueue, metadata, desiredVideoBitrate);
    }
}
