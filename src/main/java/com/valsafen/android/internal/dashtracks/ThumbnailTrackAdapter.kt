/*
 * Exposes a DASH image adaptation set as a metadata text track of thumbnail cues. Construction
 * creates the track and then switches its mode to showing, which sets a player override selecting
 * every format of the group; leaving showing clears that override. On each timeline update with a
 * DASH manifest, each period's image representation is walked segment by segment. Each segment
 * image is split into its tile grid and one cue is added per tile, skipping cues the track already
 * holds.
 */
package com.valsafen.android.internal.dashtracks

import androidx.media3.common.C
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.dash.manifest.Descriptor

import com.valsafen.android.api.player.track.texttrack.TextTrackKind
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.internal.cue.ContentCue
import com.valsafen.android.internal.media3.Media3Player
import com.valsafen.android.internal.player.track.texttrack.TextTrackImpl
import com.valsafen.android.internal.uid.UidGenerator

import org.json.JSONObject

import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.microseconds
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit

internal class ThumbnailTrackAdapter(
    private val player: Media3Player,
    trackGroup: Tracks.Group,
) : TextTrackImpl.Adapter {
    val mediaTrackGroup = trackGroup.mediaTrackGroup

    val track: TextTrackImpl

    /**
     * The group's first format supplies the track id and language.
     */
    init {
        val format = mediaTrackGroup.getFormat(0)
        track = TextTrackImpl(
            format.id, UidGenerator.nextTrackUid(),
            "thumbnails", format.language,
            TextTrackKind.METADATA.type, "",
            TextTrackReadyState.LOADED, TextTrackType.NONE, null, false, this
        )
    }

    private var _mode: TextTrackMode = TextTrackMode.DISABLED

    override var mode: TextTrackMode
        get() {
            return _mode
        }
        set(value) {
            // Returns early when the mode is unchanged, so the override call and the change
            // notification happen only on a real transition.
            if (_mode == value) {
                return
            }
            _mode = value
            updateSelectionOverride()
            track.change()
        }

    /**
     * Runs after track and _mode are set, because initializers run in declaration order; the
     * setter then installs the selection override and notifies the track.
     */
    init {
        mode = TextTrackMode.SHOWING
    }

    /**
     * Splits one image, covering minDuration seconds from windowStart, into equal time slices, one
     * per tile in row-major order. For example, a 1000x600 image with a 5x3 grid and minDuration
     * 30 gives 200x200 tiles lasting 2 s each. Tile x=2, y=1 has index 7, starts at windowStart+14
     * and points at "url#xywh=400,200,200,200". Generation stops after the tile whose end reaches
     * windowEnd.
     */
    fun createThumbnailCues(
        windowStart: Double,
        windowEnd: Double,
        tileURL: String,
        tileWidth: Int,
        tileHeight: Int,
        horizontalTileCount: Int,
        verticalTileCount: Int,
        minDuration: Double
    ): List<ContentCue> {
        val cues = mutableListOf<ContentCue>()
        val tileCount = horizontalTileCount * verticalTileCount

        val tileSubWidth = tileWidth.toDouble() / horizontalTileCount.toDouble()
        val tileSubHeight = tileHeight.toDouble() / verticalTileCount.toDouble()
        val tileSubWidthRounded = tileSubWidth.roundToInt()
        val tileSubHeightRounded = tileSubHeight.roundToInt()
        val cueDuration = minDuration / tileCount.toDouble()

        // A single-tile image yields one cue whose content is the plain URL with no xywh fragment.
        if (tileCount == 1) {
            val cueStart = windowStart
            val cueEnd = cueStart + cueDuration
            val tileInfo = JSONObject(mapOf("content" to tileURL))
            if (!hasCue(track, cueStart, cueEnd, tileInfo)) {
                cues.add(
                    ContentCue(
                        "", UidGenerator.nextCueUid(),
                        cueStart, cueEnd,
                        tileInfo
                    )
                )
            }
            return cues
        }

        for (y in 0 until verticalTileCount) {
            for (x in 0 until horizontalTileCount) {
                val tileIndex = y * horizontalTileCount + x
                val cueStart = windowStart + tileIndex.toDouble() * cueDuration
                val cueEnd = cueStart + cueDuration
                // Offsets are rounded from x times the unrounded tile width, so rounding error
                // does not add up tile by tile along a row.
                val xOffset = (x.toDouble() * tileSubWidth).roundToInt()
                val yOffset = (y.toDouble() * tileSubHeight).roundToInt()

                val xywh = "$tileURL#xywh=$xOffset,$yOffset," +
                        "$tileSubWidthRounded,$tileSubHeightRounded"
                val tileInfo = JSONObject(mapOf("content" to xywh))
                // Skips a cue identical in start, end and content to one already on the track, so
                // repeated timeline updates do not duplicate cues.
                if (!hasCue(track, cueStart, cueEnd, tileInfo)) {
                    cues.add(
                        ContentCue(
                            "", UidGenerator.nextCueUid(),
                            cueStart, cueEnd,
                            tileInfo
                        )
                    )
                }
                if (cueEnd >= windowEnd) {
                    return cues
                }
            }
        }
        return cues
    }

    fun handleTimeLineUpdate(window: Timeline.Window) {
        val manifest = window.manifest
        if (manifest !is DashManifest) {
            return
        }
        // Cues are built only while the mode is not DISABLED; HIDDEN still builds them.
        if (track.mode == TextTrackMode.DISABLED) {
            return
        }
        for (periodIndex in 0 until manifest.periodCount) {
            val period = manifest.getPeriod(periodIndex)
            // Prefers the adaptation set whose id string equals the group id, then falls back to
            // the period's first image adaptation set. A period with neither, or with no
            // representation or segment index, is skipped.
            val adaptationSet =
                period.adaptationSets.firstOrNull { it.id.toString() == mediaTrackGroup.id }
                    ?: period.adaptationSets.firstOrNull { it.type == C.TRACK_TYPE_IMAGE }
                ?: continue
            val representation = adaptationSet.representations?.firstOrNull() ?: continue
            val format = representation.format
            // Width and height describe the whole image, which the grid then divides into tiles.
            val tileWidth = format.width
            val tileHeight = format.height
            val (horizontalTileCount, verticalTileCount) = parseTileDimensions(representation.essentialProperties)

            val periodStart = period.startMs.milliseconds
            val periodDuration = manifest.getPeriodDurationMs(periodIndex).milliseconds

            // Cue times are in seconds from the period start and advance by each segment's
            // duration.
            var cueStart = periodStart.toDouble(DurationUnit.SECONDS)
            val segmentIndex =
                representation.index ?: continue
            val segmentCount = segmentIndex
                .getSegmentCount(periodDuration.toLong(DurationUnit.MICROSECONDS))
            val firstSegment = segmentIndex.firstSegmentNum
            val lastSegment = segmentIndex.firstSegmentNum + segmentCount

            for (segmentNum in firstSegment until lastSegment) {
                val segmentDuration = segmentIndex
                    .getDurationUs(segmentNum, C.TIME_UNSET)
                    .microseconds
                // A segment never covers more than its period; for example, 10 s segments in a 6 s
                // period count as 6 s.
                val minDuration = minOf(
                    segmentDuration.toDouble(DurationUnit.SECONDS),
                    periodDuration.toDouble(DurationUnit.SECONDS)
                )
                // The segment URL is resolved against the first base URL, or against an empty base
                // when none is listed.
                val tileURL = segmentIndex.getSegmentUrl(segmentNum)
                    .resolveUriString(representation.baseUrls.firstOrNull()?.url ?: "")
                val cueEnd = cueStart + minDuration

                // The window end is clipped to the period end, but cueStart below still advances
                // by the full minDuration.
                val cues = createThumbnailCues(
                    cueStart,
                    minOf(
                        cueEnd,
                        (periodStart + periodDuration).toDouble(DurationUnit.SECONDS)
                    ),
                    tileURL,
                    tileWidth, tileHeight,
                    horizontalTileCount, verticalTileCount,
                    minDuration = minDuration
                )
                for (cue in cues) {
                    track.addCue(cue)
                }
                cueStart = cueEnd
            }
        }
    }

    fun hasCue(
        track: TextTrackImpl,
        windowStart: Double,
        windowEnd: Double,
        info: JSONObject
    ): Boolean {
        // Start and end times must be exactly equal as doubles, and the JSON string forms must be
        // equal.
        return track.cues.any {
            it.startTime == windowStart
                    && it.endTime == windowEnd
                    && it.content?.toString() == info.toString()
        }
    }

    /**
     * Looks for a thumbnail-tile descriptor under either scheme URI, ignoring case, and needs a
     * value that fully matches the dimension regex. The first captured group becomes the column
     * count and the second the row count. A matching scheme with a non-matching value is skipped,
     * and with no usable descriptor the image counts as one tile, (1, 1).
     */
    fun parseTileDimensions(list: List<Descriptor>): Pair<Int, Int> {
        for (property in list) {
            if (
                property.schemeIdUri.equals(
                    "http://dashif.org/guidelines/thumbnail_tile",
                    ignoreCase = true
                ) ||
                property.schemeIdUri.equals("http://dashif.org/thumbnail_tile", ignoreCase = true)
            ) {
                val match = ThumbnailRegexes.THUMBNAIL_DIMENSION_REGEX
                    .matchEntire(property.value ?: "")?.destructured ?: continue
                val (width, height) = match
                return Pair(width.toInt(), height.toInt())
            }
        }
        return Pair(1, 1)
    }

    /**
     * Only SHOWING keeps an override on every format index of the group; HIDDEN and DISABLED pass
     * null.
     */
    private fun updateSelectionOverride() {
        player.setThumbnailSelectionOverride(
            if (_mode == TextTrackMode.SHOWING) {
                TrackSelectionOverride(mediaTrackGroup, (0 until mediaTrackGroup.length).toList())
            } else {
                null
            }
        )
    }
}
