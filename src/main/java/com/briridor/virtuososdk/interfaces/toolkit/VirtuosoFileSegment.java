/*
 * Wraps one row of the segments table, copied from a cursor by VirtuosoFile.rowValues, and answers
 * the segment questions of IEngVirtuosoFileSegment from its columns. A row is either a
 * downloadable file (isRaw 0) with a remote and a local path, or a raw playlist line (isRaw 1)
 * kept as a tag and its data. A key row is a file row that also holds an encryption method. Size
 * setters change only the in-memory copy until update writes the row back by _id.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.briridor.common.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.common.internal.interfaces.SegmentPlaybackInfo;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * A row of the segments table: a file of a segmented asset, or a raw line of its playlist.
 */
public class VirtuosoFileSegment implements IEngVirtuosoFileSegment {
    /**
     * Package-visible; createDownloadSegmentsForManifest adds startTime and duration to it
     * directly.
     */
    final ContentValues values;

    VirtuosoFileSegment(Cursor row) {
        values = VirtuosoFile.rowValues(row);
    }

    private long getLong(String column) {
        Long value = values.getAsLong(column);
        return value == null ? 0 : value;
    }

    private double getDouble(String column) {
        Double value = values.getAsDouble(column);
        return value == null ? 0 : value;
    }

    /** Where the segment plays from, in milliseconds (set for a re-parsed playlist). */
    public long getStartTime() {
        return getLong("startTime");
    }

    /**
     * In milliseconds, set together with startTime; 0 on a row loaded without it.
     */
    public long getDuration() {
        return getLong("duration");
    }

    @Override
    public int getId() {
        return (int) getLong(FileSegment.SegmentColumns._ID);
    }

    @Override
    public int getType() {
        // A row that holds an encryption method reports type 7, whatever its fileType column says.
        return isEncryptionSegment() ? 7 : (int) getLong("fileType");
    }

    @Override
    public String getSubtype() {
        return values.getAsString("fileSubtype");
    }

    @Override
    public String getRemotePath() {
        return values.getAsString("assetUrl");
    }

    @Override
    public String internalFilePath() {
        return values.getAsString("filePath");
    }

    @Override
    public String generateFilePath() {
        return internalFilePath();
    }

    @Override
    public boolean isRawDataSegment() {
        // Only the value 1 counts as raw; a missing column reads as 0, so such a row is treated as
        // a file row.
        return getLong("isRaw") == 1;
    }

    @Override
    public String getRawTag() {
        return values.getAsString("rawTag");
    }

    @Override
    public String getRawId() {
        return values.getAsString("rawId");
    }

    @Override
    public String getRawAttribs() {
        return null;
    }

    @Override
    public String getRawData() {
        return values.getAsString("rawData");
    }

    @Override
    public boolean isEncryptionSegment() {
        return values.getAsString("encryptMethod") != null;
    }

    @Override
    public String encryptData() {
        return values.getAsString("encryptData");
    }

    @Override
    public String encryptMethod() {
        return values.getAsString("encryptMethod");
    }

    @Override
    public boolean updatingAd() {
        return false;
    }

    @Override
    public boolean isFastPlayOnly() {
        // A fastplay value of 2 marks a segment used only for fast play; rows added by
        // VirtuosoSegmentedFile start at 0.
        return getLong("fastplay") == 2;
    }

    @Override
    public boolean isPending() {
        // Raw lines are never pending; a file row is pending until its status reaches 10, the
        // status VirtuosoSegmentedFile counts as completed.
        return !isRawDataSegment() && getDownloadStatus() != 10;
    }

    @Override
    public SegmentPlaybackInfo getPlaybackInfo() {
        SegmentPlaybackInfo info = new SegmentPlaybackInfo();
        info.filePath = internalFilePath();
        info.remotePath = getRemotePath();
        info.mimeType = values.getAsString("mimeType");
        info.downloadStatus = getDownloadStatus();
        // getExpectedSize reads the contentLength column, so the playback info's content length is
        // that column's value.
        info.contentLength = getExpectedSize();
        info.segmentId = getId();
        return info;
    }

    @Override
    public double getExpectedSize() {
        return getDouble("contentLength");
    }

    @Override
    public double getCurrentSize() {
        return getDouble("currentSize");
    }

    @Override
    public int getDownloadStatus() {
        return (int) getLong("downloadStatus");
    }

    @Override
    public void setContentLength(double length) {
        values.put("contentLength", length);
    }

    @Override
    public void setCurrentSize(double size) {
        values.put("currentSize", size);
    }


    /** Stores the row; notify tells the segments' observers. */
    @Override
    public void update(Context context, boolean notify) {
        // Looks up the authority from the context on each call and writes every held column,
        // including values set in memory, to the row with this _id.
        String authority = CommonUtil.getAuthority(context);
        context.getContentResolver().update(FileSegment.SegmentColumns.CONTENT_URI(authority), values, "_id = ?",
                new String[]{Integer.toString(getId())});
    }
}
