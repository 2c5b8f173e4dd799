package com.briridor.virtuososdk.client.builders;

import java.net.URL;

/**
 * The params of a DASH asset (the client API builds none yet: DASH manifests are not parsed in
 * this build).
 */
public class MPDAssetBuilder {
    private MPDAssetBuilder() {
    }

    /** The params of a DASH asset. */
    public abstract static class MPDAssetParams extends AssetParams {
        MPDAssetParams(String assetId, URL url, boolean addToQueue, String metadata) {
            super(assetId, url, addToQueue, metadata);
        }

        public abstract int getDesiredVideoBitrate();

        public abstract int getDesiredAudioBitrate();

        @Override
        public AssetType getAssetType() {
            return AssetType.MPDASH;
        }
    }
}
