/*
 * Turns timecode metadata entries into cues on a timecode-typed text track created by the shared
 * base adapter.
 */
package com.valsafen.android.internal.dashtracks

import androidx.media3.common.C
import androidx.media3.common.Tracks

import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.internal.media3.Media3Player
import com.valsafen.android.internal.metadata.TimecodeEntry

import kotlin.time.Duration
import kotlin.time.Duration.Companion.microseconds

internal class TimecodeTrackAdapter(
    player: Media3Player,
    trackGroup: Tracks.Group,
) : BaseTextTrackAdapter<TimecodeEntry>(
    player,
    trackGroup,
    TextTrackType.TIMECODE
) {
    /**
     * Throws IllegalStateException on an unset timestamp. The ready state is raised to LOADED on
     * the first cue and never lowered here.
     */
    override fun onMetadata(entry: TimecodeEntry, timestamp: Duration) {
        check(timestamp != C.TIME_UNSET.microseconds)
        val cue = TimecodeCue(timestamp, entry.timeCode)
        track.addCue(cue)
        if (track.readyState < TextTrackReadyState.LOADED) {
            track.readyState = TextTrackReadyState.LOADED
        }
    }
}
