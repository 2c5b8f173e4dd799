/*
 * Keeps one ad media cache row as ContentValues copied from a cursor. A downloader changes the
 * error count, pending flag and completion time, then writes them back through
 * getDownloadUpdateContentValues. Parceling writes the whole ContentValues as one parcelable, and
 * CREATOR reads it back into the private constructor.
 */
package com.briridor.virtuososdk.ads.vast;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An ad's media file: a row of the ad media cache.
 */
public class VirtuosoAdMediaFile implements Parcelable {
    private final ContentValues values;

    public VirtuosoAdMediaFile(Cursor row) {
        values = com.briridor.virtuososdk.interfaces.toolkit.VirtuosoFile.rowValues(row);
    }

    private VirtuosoAdMediaFile(ContentValues values) {
        this.values = values;
    }

    public int getId() {
        Integer id = values.getAsInteger("_id");
        // -1 when the row carried no _id column.
        return id == null ? -1 : id;
    }

    public long getErrorCount() {
        Long count = values.getAsLong("errorCount");
        // A missing errorCount counts as 0.
        return count == null ? 0 : count;
    }

    public void setErrorCount(long count) {
        values.put("errorCount", count);
    }

    public void setPending(boolean pending) {
        values.put("pending", pending ? 1 : 0);
    }

    public void setCompletionTime(long seconds) {
        values.put("completeTime", seconds);
    }

    /** The values a download changes. */
    public ContentValues getDownloadUpdateContentValues() {
        // Copies first, so dropping _id leaves this object's values intact; the update then never
        // rewrites the key column.
        ContentValues update = new ContentValues(values);
        update.remove("_id");
        return update;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(values, flags);
    }

    public static final Creator<VirtuosoAdMediaFile> CREATOR = new Creator<VirtuosoAdMediaFile>() {
        @Override
        public VirtuosoAdMediaFile createFromParcel(Parcel in) {
            return new VirtuosoAdMediaFile((ContentValues) in.readParcelable(ContentValues.class.getClassLoader()));
        }

        @Override
        public VirtuosoAdMediaFile[] newArray(int size) {
            return new VirtuosoAdMediaFile[size];
        }
    };
}
