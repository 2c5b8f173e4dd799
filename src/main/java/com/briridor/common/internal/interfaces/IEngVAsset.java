package com.briridor.common.internal.interfaces;

import com.briridor.virtuososdk.client.IAsset;

/**
 * The engine's view of an asset: its play and expiry times and its ads.
 */
public interface IEngVAsset extends IAsset {
    /** When it was first played, in seconds; 0 before. */
    long getFirstPlayTime();

    void setFirstPlayTime(long seconds);

    /** Its ads: 0 none, 1 server side, 2 client side. */
    int adSupport();

    /** Expiry after download, in seconds. */
    long getEad();

    /** Expiry after play, in seconds. */
    long getEap();

    /** End of its availability window, in seconds. */
    long getEndWindow();

    void setContentLength(double length);

    void setCurrentSize(double size);

    void setDownloadStatus(int status);

    void setPending(boolean pending);

    void setCompletionTime(long seconds);
}
