/*
 * Wraps one row of the assets table as a ContentValues copy taken from a cursor, keeping each
 * column's SQLite type so that numbers stay numbers. Getters read columns by name from that copy
 * and treat a missing or null number as 0. Setters change only the copy. The same ContentValues
 * travels through a Parcel intact, and VirtuosoSegmentedFile and VirtuosoFileSegment reuse
 * rowValues for their own rows.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.common.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.database.impl.provider.File;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * An asset downloaded as one file: a row of the assets table.
 */
public class VirtuosoFile implements IFile, IEngVAsset {
    /**
     * Package-visible, not private, so code in this package can read and add columns directly.
     */
    final ContentValues values;

    VirtuosoFile(Cursor row) {
        // Copies the cursor's current row at once, so the cursor can be moved or closed afterwards
        // without affecting this object.
        values = rowValues(row);
    }

    /** The row's values with their types, so that they are stored back as they were. */
    public static ContentValues rowValues(Cursor row) {
        ContentValues values = new ContentValues();
        // Walks every column of the current row; the cursor must already be positioned on a row,
        // because each getter reads at that position.
        for (int i = 0; i < row.getColumnCount(); i++) {
            switch (row.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER: values.put(row.getColumnName(i), row.getLong(i)); break;
                case Cursor.FIELD_TYPE_FLOAT: values.put(row.getColumnName(i), row.getDouble(i)); break;
                case Cursor.FIELD_TYPE_NULL: values.putNull(row.getColumnName(i)); break;
                // Strings and any other column type are read as text.
                default: values.put(row.getColumnName(i), row.getString(i)); break;
            }
        }
        return values;
    }

    private VirtuosoFile(ContentValues values) {
        this.values = values;
    }

    private long getLong(String column) {
        // A column that is absent or stored as null yields 0 rather than an exception, so an unset
        // number cannot be told apart from a stored 0.
        Long value = values.getAsLong(column);
        return value == null ? 0 : value;
    }

    private double getDouble(String column) {
        Double value = values.getAsDouble(column);
        return value == null ? 0 : value;
    }

    @Override
    public int getId() {
        return (int) getLong(File.FileColumns._ID);
    }

    @Override
    public int getType() {
        return (int) getLong(File.FileColumns.CONTENT_TYPE);
    }

    @Override
    public String getAssetId() {
        return values.getAsString(File.FileColumns.ASSET_ID);
    }

    @Override
    public String getUuid() {
        return values.getAsString(File.FileColumns.UUID);
    }

    @Override
    public String getAssetURL() {
        return values.getAsString("assetUrl");
    }

    @Override
    public int getDownloadStatus() {
        return (int) getLong(File.FileColumns.DOWNLOAD_STATUS);
    }

    @Override
    public double getCurrentSize() {
        return getDouble(File.FileColumns.CURRENT_SIZE);
    }

    @Override
    public double getExpectedSize() {
        return getDouble("expectedSize");
    }

    @Override
    public double getContentLength() {
        return getDouble("contentLength");
    }

    @Override
    public double getFractionComplete() {
        // Uses the expected size when it is positive and the content length otherwise, and returns
        // 0 when neither is positive instead of dividing by zero; for example, expected 0, content
        // length 200 and current 50 give 50 / 200 = 0.25.
        double size = getExpectedSize() > 0 ? getExpectedSize() : getContentLength();
        return size > 0 ? getCurrentSize() / size : 0;
    }

    @Override
    public boolean usesFastPlay() {
        return getLong("fastplay") != 0;
    }

    /** The downloaded file, played from the device. */
    @Override
    public URL getPlaybackURL() {
        try {
            // A null file path makes the File constructor throw NullPointerException, which is
            // caught so that the method returns null.
            return new java.io.File(getFilePath()).toURI().toURL();
        } catch (MalformedURLException | NullPointerException e) {
            return null;
        }
    }

    @Override
    public String getFilePath() {
        return values.getAsString(File.FileColumns.FILE_PATH);
    }

    @Override
    public long getFirstPlayTime() {
        return getLong("firstPlayTime");
    }

    @Override
    public void setFirstPlayTime(long seconds) {
        values.put("firstPlayTime", seconds);
    }

    @Override
    public int adSupport() {
        return (int) getLong("adSupport");
    }

    @Override
    public long getEad() {
        return getLong("ead");
    }

    @Override
    public long getEap() {
        return getLong("eap");
    }

    @Override
    public long getEndWindow() {
        return getLong("endWindow");
    }

    @Override
    public void setContentLength(double length) {
        values.put("contentLength", length);
    }

    @Override
    public void setCurrentSize(double size) {
        values.put(File.FileColumns.CURRENT_SIZE, size);
    }

    @Override
    public void setDownloadStatus(int status) {
        values.put(File.FileColumns.DOWNLOAD_STATUS, status);
    }

    @Override
    public void setPending(boolean pending) {
        // Pending is kept as a queue position: Integer.MAX_VALUE when pending, 0 otherwise.
        values.put(File.FileColumns.QUEUE_POSITION, pending ? Integer.MAX_VALUE : 0);
    }

    @Override
    public void setCompletionTime(long seconds) {
        values.put("completeTime", seconds);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ContentValues is written, so the whole row crosses the Parcel, including
        // columns set after loading.
        dest.writeParcelable(values, flags);
    }

    public static final Parcelable.Creator<VirtuosoFile> CREATOR = new Parcelable.Creator<VirtuosoFile>() {
        @Override
        public VirtuosoFile createFromParcel(Parcel in) {
            // Reads the ContentValues back with its own class loader and wraps it through the
            // private constructor, which keeps that map as its values.
            return new VirtuosoFile((ContentValues) in.readParcelable(ContentValues.class.getClassLoader()));
        }

        @Override
        public VirtuosoFile[] newArray(int size) {
            return new VirtuosoFile[size];
        }
    };
}
