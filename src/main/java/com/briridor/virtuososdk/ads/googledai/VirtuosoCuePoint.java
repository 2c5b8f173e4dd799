package com.briridor.virtuososdk.ads.googledai;

import com.briridor.virtuososdk.client.ads.IServerDAICuePoint;

/**
 * A DAI ad break: its start and duration in milliseconds.
 */
public class VirtuosoCuePoint implements IServerDAICuePoint {
    private long startTime;
    private long duration;

    public VirtuosoCuePoint(long startTime, long duration) {
        this.startTime = startTime;
        this.duration = duration;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public long getEndTime() {
        return startTime + duration;
    }

    /** Whether the two breaks overlap (touching ends do not). */
    public boolean intersects(IServerDAICuePoint cue) {
        return cue.getStartTime() < getEndTime() && startTime < cue.getEndTime();
    }

    /** Grows this break to cover the given one too. */
    public void extendCue(long start, long length) {
        long end = Math.max(getEndTime(), start + length);
        startTime = Math.min(startTime, start);
        duration = end - startTime;
    }
}
