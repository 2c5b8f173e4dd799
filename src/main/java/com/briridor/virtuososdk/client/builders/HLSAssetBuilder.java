/*
 * Builds HLSAssetParams, the parcelable description of an HLS asset. The builder gathers the
 * shared fields through AssetParams.Builder plus a desired video bitrate. Build validates the id
 * and URL, then fills the params. The params write the bitrate to a Parcel after the base fields
 * and read it back in the same order, so the service can rebuild them.
 */
package com.briridor.virtuososdk.client.builders;

import android.os.Parcel;

import java.net.URL;

/**
 * Builds the params of an HLS asset.
 */
public class HLSAssetBuilder extends AssetParams.Builder<HLSAssetBuilder> {
    /**
     * Stays 0 unless desiredVideoBitrate is called; build passes on whatever value is set.
     */
    private int desiredVideoBitrate;

    /** The params of an HLS asset. */
    public static class HLSAssetParams extends AssetParams {
        final int desiredVideoBitrate;
        /** Whether the playlists' AES-128 keys are downloaded with the segments. */
        public final boolean downloadKeys = true;

        HLSAssetParams(String assetId, URL url, boolean addToQueue, String metadata, int desiredVideoBitrate) {
            super(assetId, url, addToQueue, metadata);
            this.desiredVideoBitrate = desiredVideoBitrate;
        }

        /**
         * The base constructor must run first because it reads the shared fields. The bitrate is
         * read last, matching the order in writeToParcel; swapping the two would misread every
         * value.
         */
        HLSAssetParams(Parcel in) {
            super(in);
            desiredVideoBitrate = in.readInt();
        }

        public int getDesiredVideoBitrate() {
            return desiredVideoBitrate;
        }

        @Override
        public AssetType getAssetType() {
            return AssetType.HLS;
        }

        /**
         * Appends the bitrate after the base fields; any new field must be added at the same
         * position in the Parcel constructor.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(desiredVideoBitrate);
        }

        /**
         * Lets Android recreate the params from a Parcel on the receiving side, routing through
         * the Parcel constructor.
         */
        public static final Creator<HLSAssetParams> CREATOR = new Creator<HLSAssetParams>() {
            @Override
            public HLSAssetParams createFromParcel(Parcel in) {
                return new HLSAssetParams(in);
            }

            @Override
            public HLSAssetParams[] newArray(int size) {
                return new HLSAssetParams[size];
            }
        };
    }

    /** The video bitrate to download; the closest variant is chosen. */
    public HLSAssetBuilder desiredVideoBitrate(int bitrate) {
        this.desiredVideoBitrate = bitrate;
        return this;
    }

    /**
     * Calling check first means a missing or empty asset id, or a null URL, throws
     * IllegalArgumentException before any params exist.
     */
    public HLSAssetParams build() {
        check();
        HLSAssetParams params = new HLSAssetParams(assetId, manifestUrl, addToQueue, metadata, desiredVideoBitrate);
        // adSupport is not a constructor argument, so it is copied after construction. Without
        // this line the builder's ad setting would be dropped and stay 0.
        params.adSupport = adSupport;
        return params;
    }
}
