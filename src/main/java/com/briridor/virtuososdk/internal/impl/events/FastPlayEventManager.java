/*
 * Sends one fast-play initiated event at a time. setupNewFPInitiatedEvent first flushes any
 * pending event, then stores the new data and zeroes the fill counters. fastplaySegmentFilled adds
 * each filled segment, checkFastplayInitiatedTimerStarted arms a one-shot timer, and
 * sendFPInitiatedSynchronous takes the pending data and hands it to the event repository. Every
 * method locks the instance, and the timer thread goes through the same locked send.
 */
package com.briridor.virtuososdk.internal.impl.events;

import com.briridor.common.internal.interfaces.IVirtuosoClock;
import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;

import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fast play initiated event: set up when a fast-play asset starts to play, it counts the fast
 * play segments the proxy fills, and is sent ten seconds after play began (or when asked).
 */
public class FastPlayEventManager {
    /**
     * Counted from when the timer is armed, not from setup.
     */
    private static final long SEND_DELAY_MS = 10000;

    /** What the event reports of the asset when it started to play. */
    public static class FastplayInitiatedEventData {
        final IEngVSegmentedFile file;
        final int totalSegments;
        final long expectedBytes;
        final int downloadedSegments;
        final long downloadedBytes;
        final boolean contentProtected;
        final boolean licensed;

        public FastplayInitiatedEventData(IEngVSegmentedFile file, int totalSegments, long expectedBytes, int downloadedSegments,
                                          long downloadedBytes, boolean contentProtected, boolean licensed) {
            this.file = file;
            this.totalSegments = totalSegments;
            this.expectedBytes = expectedBytes;
            this.downloadedSegments = downloadedSegments;
            this.downloadedBytes = downloadedBytes;
            this.contentProtected = contentProtected;
            this.licensed = licensed;
        }
    }

    private final IEventRepository eventRepository;
    /**
     * Null when no event waits. Each send clears it, so a given setup produces at most one event.
     */
    private FastplayInitiatedEventData pending;
    private long filledBytes;
    private long filledSegments;
    private Timer timer;

    public FastPlayEventManager(IEventRepository eventRepository, IVirtuosoClock clock) {
        this.eventRepository = eventRepository;
    }

    public synchronized void setupNewFPInitiatedEvent(FastplayInitiatedEventData data) {
        sendFPInitiatedSynchronous();
        pending = data;
        filledBytes = 0;
        filledSegments = 0;
    }

    public synchronized void fastplaySegmentFilled(String path, long bytes) {
        // Fills that arrive after the send, or before any setup, are dropped rather than counted
        // toward a later event.
        if (pending == null) return;
        filledBytes += bytes;
        filledSegments++;
    }

    public synchronized void checkFastplayInitiatedTimerStarted() {
        // A second call while the timer is armed does not re-arm it, so the ten seconds run from
        // the first call after the last send.
        if (pending == null || timer != null) return;
        // A daemon timer thread, so it does not keep the process alive.
        timer = new Timer("FastPlayEvent", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendFPInitiatedSynchronous();
            }
        }, SEND_DELAY_MS);
    }

    public synchronized void sendFPInitiatedSynchronous() {
        // Cancelling here covers both an early send by a caller, which stops the scheduled task,
        // and the send run by the timer itself.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (pending == null) return;
        FastplayInitiatedEventData d = pending;
        pending = null;
        // Example: contentProtected false gives NOT_NEEDED; true with licensed true gives
        // DOWNLOADED; true with licensed false gives NOT_DOWNLOADED.
        IEventRepository.DRMStatus drm = !d.contentProtected ? IEventRepository.DRMStatus.NOT_NEEDED
                : d.licensed ? IEventRepository.DRMStatus.DOWNLOADED : IEventRepository.DRMStatus.NOT_DOWNLOADED;
        URL playback = d.file.getPlaybackURL();
        // The filled counts are the ones gathered since setup. A null playback URL is sent as an
        // empty string.
        eventRepository.createFastplayInitiatedEvent(d.file.getAssetId(), d.file.getUuid(),
                new com.briridor.common.data.events.serialized.FastplayInitiatedEventData(d.downloadedBytes, d.downloadedSegments, drm,
                        d.expectedBytes, filledBytes, filledSegments, "", playback == null ? "" : playback.toString(), d.totalSegments));
    }
}
