package com.briridor.common.internal.interfaces;

import android.content.Context;

/**
 * A segment of a segmented asset: a media segment, a key, or a raw manifest line.
 */
public interface IEngVirtuosoFileSegment {
    int getId();

    /** Its type (Common.FileSegmentType; 7 a licence or key). */
    int getType();

    String getSubtype();

    String getRemotePath();

    /** The local file, as stored. */
    String internalFilePath();

    /** The local file, generated from the asset's folder. */
    String generateFilePath();

    boolean isRawDataSegment();

    String getRawTag();

    String getRawId();

    String getRawAttribs();

    String getRawData();

    boolean isEncryptionSegment();

    String encryptData();

    String encryptMethod();

    boolean updatingAd();

    boolean isFastPlayOnly();

    boolean isPending();

    SegmentPlaybackInfo getPlaybackInfo();

    double getExpectedSize();

    double getCurrentSize();

    int getDownloadStatus();

    void setContentLength(double length);

    void setCurrentSize(double size);

    /** Stores its changes; the flag says whether the asset is told. */
    void update(Context context, boolean notify);
}
