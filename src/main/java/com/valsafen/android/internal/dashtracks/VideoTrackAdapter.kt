/*
 * Builds a video track from a Media3 track group, leaving out trick-play formats, with one quality
 * per remaining format. It applies the track's enabled state and target qualities to the player as
 * a video selection override. When the group is re-assigned, the base class first syncs the
 * enabled state, possibly pushing a selection, and this class then rewrites the existing quality
 * objects from the formats.
 */
package com.valsafen.android.internal.dashtracks

import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks

import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality
import com.valsafen.android.internal.media3.Media3Player
import com.valsafen.android.internal.media3.formats
import com.valsafen.android.internal.player.track.mediatrack.VideoTrackImpl
import com.valsafen.android.internal.quality.VideoQualityImpl
import com.valsafen.android.internal.uid.UidGenerator

internal class VideoTrackAdapter(
    player: Media3Player,
    trackGroup: Tracks.Group,
) : MediaTrackAdapter<VideoQuality>(
    player,
    trackGroup
) {
    override val track: VideoTrackImpl

    init {
        val videoFormats = getVideoFormats()
        // The first non-trick-play format supplies the track id, label, language and kind; first()
        // throws if no such format exists.
        val refFormat = videoFormats.first()
        val qualities = videoFormats.map {
            VideoQualityImpl(
                id = it.id ?: "",
                uid = QualityIdGenerator.nextQualityId(),
                name = it.label,
                bandwidth = it.bitrate.toLong(),
                codecs = it.codecs,
                width = it.width,
                height = it.height,
                frameRate = it.frameRate.toDouble(),
                averageBandwidth = 0.0,
            )
        }
        // Kind is "main" only when the main role bit is set on that reference format.
        val kind = if ((refFormat.roleFlags and C.ROLE_FLAG_MAIN) != 0) {
            "main"
        } else {
            "alternative"
        }
        track = VideoTrackImpl(
            id = refFormat.id, uid = UidGenerator.nextTrackUid(),
            label = refFormat.label, language = refFormat.language,
            kind = kind,
            qualities = qualities, implAdapter = this
        )
    }

    fun getVideoFormats() = mediaTrackGroup.formats.filter {
        (it.roleFlags and C.ROLE_FLAG_TRICK_PLAY) == 0
    }

    /**
     * Qualities are updated in place by position, so the same objects stay in the track; a null
     * format id keeps the old id.
     */
    override fun refreshEnabled() {
        super.refreshEnabled()
        val videoFormats = getVideoFormats()
        // update the track qualities from the current formats
        track.qualities.forEachIndexed { index, quality ->
            val format = videoFormats[index]
            quality as VideoQualityImpl
            quality.update(
                id = format.id ?: quality.id,
                name = format.label,
                bandwidth = format.bitrate.toLong(),
                codecs = format.codecs,
                width = format.width,
                height = format.height,
                frameRate = format.frameRate.toDouble(),
            )
        }
    }

    /**
     * When enabled, turns video on and overrides with the target indices, covering all formats
     * when no targets are set. When disabled, clears the override only if matchesOverride ties it
     * to this group, so another group's override is left alone.
     */
    override fun applySelection() {
        if (this.isEnabled) {
            getPlayer().withInternalTrackSelectionMutation {
                getPlayer().setVideoEnabled(true)
                getPlayer().setVideoSelectionOverride(
                    TrackSelectionOverride(
                        mediaTrackGroup,
                        getTargetQualityIndices()
                    )
                )
            }
        } else {
            if (matchesOverride(getPlayer().videoSelectionOverride)) {
                getPlayer().withInternalTrackSelectionMutation {
                    getPlayer().setVideoEnabled(false)
                    getPlayer().setVideoSelectionOverride(null)
                }
            }
        }
    }
}
