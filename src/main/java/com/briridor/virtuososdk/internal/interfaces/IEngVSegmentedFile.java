/*
 * Declares the engine's view of a segmented asset, joining the client-side segmented asset with
 * the engine asset. It adds segment counts, dimensions, content-protection checks and queries over
 * segments and their playback info. Segment queries come back as ISegmentQueryResult, and playback
 * info as IPlaybackInfoQueryResult, which can be paged with a limit and an initial offset. Both
 * kinds of result have a close method.
 */
package com.briridor.virtuososdk.internal.interfaces;

import android.content.Context;

import com.briridor.common.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.client.ISegmentedAsset;

/**
 * The engine's view of a segmented asset: its segments and their playback info.
 */
public interface IEngVSegmentedFile extends ISegmentedAsset, IEngVAsset {
    /** 6 HLS, 7 HSS, 8 DASH. */
    int segmentedFileType();

    boolean downloadEncryptionKeys();

    boolean isContentProtected();

    boolean contentProtectionTypeIsSupported();

    boolean hasLicenses(Context context);

    int getTotalSegments();

    int getCompletedCount();

    int getWidth();

    int getHeight();

    /**
     * Takes a selection string with separate arguments, the same shape as querySegments and
     * getSegmentCount.
     */
    IPlaybackInfoQueryResult queryPlaybackInfo(Context context, String selection, String[] args);

    ISegmentQueryResult querySegments(Context context, String selection, String[] args);

    ISegmentQueryResult querySegmentsForTypes(Context context, String type, String subtype);

    ISegmentQueryResult querySegmentsForRawParent(Context context, String parentId, boolean raw);

    /**
     * Counts with the same selection and arguments that querySegments takes, without returning the
     * segments.
     */
    int getSegmentCount(Context context, String selection, String[] args);

    /**
     * Returns the segment untyped, as ISegmentQueryResult.next does, so callers cast it
     * themselves.
     */
    Object getSegmentById(Context context, int id);

    /** The stored segments of a (re-parsed) playlist, timed by its durations. */
    java.util.List<com.briridor.common.internal.interfaces.IEngVirtuosoFileSegment> createDownloadSegmentsForManifest(
            com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem item, long desiredVideoBitrate,
            java.util.List<com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem> supportStreams);
}
