package com.briridor.virtuososdk.client.ads;

/**
 * A server-side (DAI) ad break in an asset's stream, in milliseconds from the stream's start.
 */
public interface IServerDAICuePoint {
    long getStartTime();

    long getDuration();

    long getEndTime();
}
