package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.common.internal.interfaces.SegmentPlaybackInfo;

/**
 * The playback info of a segmented asset's segments, read a page at a time.
 */
public interface IPlaybackInfoQueryResult {
    boolean hasNext();

    SegmentPlaybackInfo next();

    int size();

    void setLimit(int limit);

    void setInitialOffset(int offset);

    void close();
}
