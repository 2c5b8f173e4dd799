/*
 * Links a player media track to a Media3 track group. It keeps the enabled flag in step with the
 * group's selection and turns the track's target qualities into format indices for the subclasses'
 * applySelection. It also reports which quality matches the format being played. Assigning
 * trackGroup re-syncs the enabled state, while isEnabled and the target-quality setters push a new
 * selection to the player.
 */
package com.valsafen.android.internal.dashtracks

import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks

import com.valsafen.android.api.player.track.mediatrack.quality.Quality
import com.valsafen.android.internal.media3.Media3Player
import com.valsafen.android.internal.player.track.mediatrack.MediaTrackImpl

internal abstract class MediaTrackAdapter<Q : Quality>(
    private val player: Media3Player,
    trackGroup: Tracks.Group,
) : MediaTrackImpl.Adapter<Q> {
    /**
     * The constructor assigns the backing field directly, so refreshEnabled runs only on later
     * assignments and never during construction.
     */
    var trackGroup: Tracks.Group = trackGroup
        set(value) {
            field = value
            refreshEnabled()
        }
    /**
     * Taken once from the constructor's group; assigning trackGroup does not change it.
     */
    val mediaTrackGroup = trackGroup.mediaTrackGroup

    abstract val track: MediaTrackImpl<Q>

    abstract fun applySelection()

    fun getPlayer(): Media3Player {
        return player
    }

    /**
     * Tries an exact id match first. It then falls back to a quality whose id ends with ":" plus
     * the format id and whose label, bitrate and codecs all agree; for example, format id "v3" can
     * match quality id "p0:v3". With no match the active quality is left as it was.
     */
    fun updateActiveQuality(format: Format) {
        // find the quality with the active format
        val activeQuality = track.qualities.firstOrNull { it.id == format.id }
            ?: track.qualities.firstOrNull {
                it.id.endsWith(":${format.id}")
                        && it.name == format.label
                        && it.bandwidth.toLong() == format.bitrate.toLong()
                        && it.codecs == format.codecs
            }
            ?: return
        if (track.activeQuality != activeQuality) {
            track.activeQualityChanged(activeQuality)
        }
    }

    private var _isEnabled: Boolean = false

    override var isEnabled: Boolean
        get() {
            return _isEnabled
        }
        set(value) {
            _isEnabled = value
            applySelection()
        }

    override fun setTargetQuality(quality: Q) {
        applySelection()
    }

    override fun setTargetQualities(list: List<Q>) {
        applySelection()
    }

    /**
     * A disabled track gives an empty list. With no explicit targets it selects every format, so a
     * group of length 3 gives [0, 1, 2]. Otherwise each target maps to its position in
     * track.qualities, which is -1 for a quality not in that list.
     */
    fun getTargetQualityIndices(): List<Int> {
        if (!this.isEnabled) {
            return emptyList()
        }
        val targetQualities = track.targetQualities
        if (targetQualities.length() == 0) {
            return (0 until trackGroup.length).toList()
        }
        return targetQualities.map { qualityIndex(it) }
    }

    fun qualityIndex(quality: Q): Int {
        return track.qualities.indexOf(quality)
    }

    /**
     * Copies the group's selection into the backing field without using the isEnabled setter. A
     * selection is therefore pushed only when the track goes from disabled to enabled and has
     * explicit target qualities.
     */
    open fun refreshEnabled() {
        val wasEnabled = _isEnabled
        _isEnabled = trackGroup.isSelected
        if (!wasEnabled && this.isEnabled && track.targetQualities.length() > 0) {
            applySelection()
        }
    }

    /**
     * With an override, returns true when it targets this group; with no override, returns true
     * when this group is currently selected.
     */
    fun matchesOverride(trackSelectionOverride: TrackSelectionOverride?): Boolean {
        return if (trackSelectionOverride != null) {
            trackSelectionOverride.mediaTrackGroup == mediaTrackGroup
        } else {
            trackGroup.isSelected
        }
    }
}
