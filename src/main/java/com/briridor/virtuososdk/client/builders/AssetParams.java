package com.briridor.virtuososdk.client.builders;

import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * What an asset is created from: its id, its address, whether it is queued at once, and the app's
 * metadata for it. Segmented assets' params travel to the service, which parses their manifests.
 */
public abstract class AssetParams implements Parcelable {
    /** The kinds of segmented asset. */
    public enum AssetType { HLS, MPDASH }

    final String assetId;
    final URL manifestUrl;
    final boolean addToQueue;
    public final String metadata;
    /** Told when a segmented asset is created, or could not be. */
    public ISegmentedAssetFromParserObserver assetObserver;
    /** The uuid of the asset once it is created. */
    public String assetUuid;
    public ArrayList<AncillaryFile> ancillaryFiles;
    /** The asset's ads: 0 none, 1 server-side (DAI), 2 client-side (VAST). */
    int adSupport;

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

    /** The kind of segmented asset; null for a file. */
    public AssetType getAssetType() {
        return null;
    }

    public int getAdSupport() {
        return adSupport;
    }

    // No builder option sets the values below here: an asset is made without fast play, and
    // without expiry, availability window or download limit of its own.
    public boolean supportsFastPlay() {
        return false;
    }

    public long getExpireAfterDownload() {
        return -1;
    }

    public long getExpireAfterPlay() {
        return -1;
    }

    public long getAvailabilityWindowStart() {
        return -1;
    }

    public long getAvailabilityWindowEnd() {
        return -1;
    }

    public int getAssetDownloadLimit() {
        return -1;
    }

    AssetParams(Parcel in) {
        this(in.readString(), url(in.readString()), in.readInt() != 0, in.readString());
        assetUuid = in.readString();
        adSupport = in.readInt();
    }

    private static URL url(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(assetId);
        dest.writeString(manifestUrl.toString());
        dest.writeInt(addToQueue ? 1 : 0);
        dest.writeString(metadata);
        dest.writeString(assetUuid);
        dest.writeInt(adSupport);
    }

    /** Builds the params; the asset id and address are required. */
    abstract static class Builder<B extends Builder<B>> {
        String assetId;
        URL manifestUrl;
        boolean addToQueue;
        String metadata;
        int adSupport;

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

        /** The asset's ads: 0 none, 1 server-side (DAI), 2 client-side (VAST, from the app's ad URL resolvers). */
        @SuppressWarnings("unchecked")
        public B adSupport(int adSupport) {
            this.adSupport = adSupport;
            return (B) this;
        }

        void check() {
            if (assetId == null || assetId.isEmpty() || manifestUrl == null)
                throw new IllegalArgumentException("an asset needs an asset id and a url");
        }
    }
}
