package com.briridor.virtuososdk.client.builders;

import java.net.URL;

/**
 * What an asset is created from: its id, its address, whether it is queued at once, and the app's
 * metadata for it.
 */
public abstract class AssetParams {
    final String assetId;
    final URL manifestUrl;
    final boolean addToQueue;
    public final String metadata;

    AssetParams(String assetId, URL manifestUrl, boolean addToQueue, String metadata) {
        this.assetId = assetId;
        this.manifestUrl = manifestUrl;
        this.addToQueue = addToQueue;
        this.metadata = metadata;
    }

    public String getAssetId() {
        return assetId;
    }

    public URL getManifestUrl() {
        return manifestUrl;
    }

    public boolean addToQueue() {
        return addToQueue;
    }

    /** Builds the params; the asset id and address are required. */
    abstract static class Builder<B extends Builder<B>> {
        String assetId;
        URL manifestUrl;
        boolean addToQueue;
        String metadata;

        @SuppressWarnings("unchecked")
        public B assetId(String assetId) {
            this.assetId = assetId;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B manifestUrl(URL manifestUrl) {
            this.manifestUrl = manifestUrl;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B addToQueue(boolean addToQueue) {
            this.addToQueue = addToQueue;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B withMetadata(String metadata) {
            this.metadata = metadata;
            return (B) this;
        }

        void check() {
            if (assetId == null || assetId.isEmpty() || manifestUrl == null)
                throw new IllegalArgumentException("an asset needs an asset id and a url");
        }
    }
}
