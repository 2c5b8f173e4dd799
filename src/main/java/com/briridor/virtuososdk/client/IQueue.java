package com.briridor.virtuososdk.client;

import android.database.Cursor;

/**
 * The download queue.
 */
public interface IQueue {
    /** The number of queued assets. */
    int size();

    /** The queued assets, in download order. */
    Cursor getCursor();

    /** Removes every asset from the queue. */
    void flush();
}
