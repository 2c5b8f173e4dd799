/*
 * Reads the file rows whose download status is complete (10) and checks each stored path on disk.
 * A row whose path is null or no longer exists is set back to queued (1), with current size 0 and
 * queue position Integer.MAX_VALUE. The check runs once on each call to start, on a new thread.
 * The settings and registry handed to the constructor are not kept.
 */
package com.briridor.virtuososdk.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;

/**
 * Checks the downloaded assets against the disk: an asset whose file is gone is queued to be
 * downloaded again.
 */
public class IntegrityManager {
    private static final int STATUS_QUEUED = 1;
    private static final int STATUS_COMPLETE = 10;

    private final Context context;
    private final String authority;

    public IntegrityManager(Context context, String authority, IInternalSettings settings, IRegistryInstance registry) {
        this.context = context;
        this.authority = authority;
    }

    /** Runs the check on its own thread. */
    public void start() {
        // Each call starts another thread, so the caller is not blocked by the disk checks.
        new Thread(this::check, "IntegrityManager").start();
    }

    void check() {
        // The try block closes the cursor; the query can return null, which the loop condition
        // handles.
        try (Cursor c = context.getContentResolver().query(File.FileColumns.CONTENT_URI(authority), new String[]{"_id", File.FileColumns.FILE_PATH},
                File.FileColumns.DOWNLOAD_STATUS + " = ?", new String[]{Integer.toString(STATUS_COMPLETE)}, null)) {
            while (c != null && c.moveToNext()) {
                String path = c.getString(1);
                // A null path counts as missing, so that row is queued again too.
                if (path != null && new java.io.File(path).exists()) continue;
                Logger.w("Downloaded file missing, queueing it again: " + path);
                ContentValues values = new ContentValues();
                values.put(File.FileColumns.DOWNLOAD_STATUS, STATUS_QUEUED);
                // Resets the recorded progress so the row no longer reports the bytes of the file
                // that is gone.
                values.put(File.FileColumns.CURRENT_SIZE, 0);
                values.put(File.FileColumns.QUEUE_POSITION, Integer.MAX_VALUE);
                // Updates by the _id read from column 0, so only this row changes.
                context.getContentResolver().update(File.FileColumns.CONTENT_URI(authority), values, "_id = ?", new String[]{Long.toString(c.getLong(0))});
            }
        } catch (RuntimeException e) {
            // Any runtime failure ends the scan, and the rows not yet reached are left unchecked
            // until the next start.
            Logger.w("Integrity check failed", e);
        }
    }
}
