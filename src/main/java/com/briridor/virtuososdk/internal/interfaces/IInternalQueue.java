package com.briridor.virtuososdk.internal.interfaces;

import android.net.Uri;

import com.briridor.virtuososdk.client.IQueue;

/**
 * The engine's view of the download queue.
 */
public interface IInternalQueue extends IQueue {
    /** The queue's address. */
    Uri CONTENT_URI();

    /** The address whose changes tell that the queue changed. */
    Uri CONTENT_Q_OBS_URI();
}
