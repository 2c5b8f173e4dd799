package com.briridor.common.internal.interfaces;

import java.util.Objects;

/**
 * Where a segment of a segmented asset plays from: its local file and remote address, its type,
 * download status and length.
 */
public class SegmentPlaybackInfo {
    public String filePath;
    public String remotePath;
    public String mimeType;
    public int downloadStatus;
    public double contentLength;
    public int segmentId;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SegmentPlaybackInfo)) return false;
        SegmentPlaybackInfo other = (SegmentPlaybackInfo) o;
        return downloadStatus == other.downloadStatus && contentLength == other.contentLength && segmentId == other.segmentId
                && Objects.equals(filePath, other.filePath) && Objects.equals(remotePath, other.remotePath)
                && Objects.equals(mimeType, other.mimeType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(filePath, remotePath, mimeType, downloadStatus, contentLength, segmentId);
    }
}
