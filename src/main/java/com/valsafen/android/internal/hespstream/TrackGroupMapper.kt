/*
 * Turns a presentation's video and audio tracks into Media3 track groups, and keeps side maps so
 * callers can go back from a Format to its quality and move between a video group and its caption
 * and timecode groups. All the work happens once in the constructor, and the lookup methods
 * afterwards only read the maps. Each video track adds its video group, then a captions group if
 * captions exist, then a timecode group, and all audio groups follow. Lookups use Format and
 * TrackGroup equality, so callers must pass objects equal to those built here.
 */
package com.valsafen.android.internal.hespstream

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.exoplayer.source.TrackGroupArray
import com.valsafen.android.internal.hesp.Quality

/**
 * Builds the track groups for a presentation. Video qualities above the maximum bandwidth are left out.
 * Each video track also gets a timecode track group and, if it has captions, a captions track group.
 */
internal class TrackGroupMapper(presentation: Presentation, maximumBandwidth: Double) {
    /**
     * Group ids are VID-i, CC-vid-i, timecode-vid-i and AUD-i, where i is the track's index in the
     * presentation's video or audio list.
     */
    val trackGroups: TrackGroupArray

    /**
     * Holds a Format for every quality, including video formats later dropped by the bandwidth
     * filter.
     */
    private val formatToQualityMap: Map<Format, Quality>
    private val embeddedCaptions: Map<TrackGroup, TrackGroup>
    private val embeddedTimecodes: Map<TrackGroup, TrackGroup>

    init {
        val trackGroups: MutableList<TrackGroup> = mutableListOf()
        val embeddedCaptions = mutableMapOf<TrackGroup, TrackGroup>()
        val embeddedTimecodes = mutableMapOf<TrackGroup, TrackGroup>()
        val formatToQualityMap = mutableMapOf<Format, Quality>()

        // Frame rate is value divided by scale, so 30000 over 1001 gives about 29.97.
        presentation.video.forEachIndexed { i: Int, videoTrack: VideoTrack ->
            val formats = videoTrack.qualities.map { quality: VideoQuality ->
                val format = Format.Builder()
                    .setId(quality.id)
                    .setLabel(quality.id)
                    .setCodecs(quality.codecs)
                    .setSampleMimeType(MimeTypes.getMediaMimeType(quality.codecs))
                    .setPeakBitrate(quality.bandwidth)
                    .setFrameRate(quality.frameRate.value / quality.frameRate.scale.toFloat())
                    .setHeight(quality.resolution.height)
                    .setWidth(quality.resolution.width)
                quality.averageBandwidth?.let { format.setAverageBitrate(it.toInt()) }
                format.build().also { formatToQualityMap[it] = quality }
            }

            // Format.bitrate is the peak bitrate when one is set, and here the peak comes from
            // bandwidth. For example, bitrates of 5M and 3M with a 2M limit leave nothing, so the
            // fallback below keeps 3M.
            val allowedFormats = formats.filter { it.bitrate <= maximumBandwidth }.toMutableList()

            // If every quality exceeds the maximum bandwidth, keep the lowest one.
            if (allowedFormats.isEmpty()) {
                formats.minByOrNull { it.bitrate }?.let { allowedFormats.add(it) }
            }

            val videoTrackGroup = TrackGroup("VID-$i", *allowedFormats.toTypedArray())
            trackGroups.add(videoTrackGroup)

            // Caption formats get ids 0, 1 and so on by position and are typed as CEA-608 captions
            // carried in the video stream.
            videoTrack.captions?.let { captions: List<Caption> ->
                val captionsTrackGroup = TrackGroup(
                    "CC-vid-$i",
                    *captions.mapIndexed { index, caption ->
                        Format.Builder()
                            .setId(index)
                            .setSampleMimeType("application/cea-608")
                            .setLanguage(caption.language)
                            .setLabel(caption.label)
                            .build()
                    }.toTypedArray()
                )
                trackGroups.add(captionsTrackGroup)
                embeddedCaptions[videoTrackGroup] = captionsTrackGroup
            }

            // Every video group gets a timecode group, even without captions, so
            // getEmbeddedTimecodes is non-null for any video group built here.
            val timecodesTrackGroup = TrackGroup(
                "timecode-vid-$i",
                Format.Builder()
                    .setId("timecode")
                    .setLabel("timecode")
                    .setSampleMimeType("application/timecode")
                    .build()
            )
            trackGroups.add(timecodesTrackGroup)
            embeddedTimecodes[videoTrackGroup] = timecodesTrackGroup
        }

        // Audio groups get no bandwidth filter and no embedded groups, and channel count is set
        // only when the track supplies it.
        presentation.audio.forEachIndexed { i: Int, audioTrack: AudioTrack ->
            val formats = audioTrack.qualities.map { quality: AudioQuality ->
                val format = Format.Builder()
                    .setId(quality.id)
                    .setLabel(audioTrack.label)
                    .setSampleMimeType(MimeTypes.getMediaMimeType(quality.codecs))
                    .setLanguage(audioTrack.language)
                    .setCodecs(quality.codecs)
                    .setSampleRate(quality.sampleRate)
                audioTrack.channels?.let { format.setChannelCount(it.toInt()) }
                format.build().also { formatToQualityMap[it] = quality }
            }
            val audioTrackGroup = TrackGroup("AUD-$i", *formats.toTypedArray())
            trackGroups.add(audioTrackGroup)
        }

        this.trackGroups = TrackGroupArray(*trackGroups.toTypedArray())
        this.embeddedCaptions = embeddedCaptions
        this.embeddedTimecodes = embeddedTimecodes
        this.formatToQualityMap = formatToQualityMap
    }

    fun formatToQuality(format: Format) = formatToQualityMap[format]

    fun getEmbeddedCaptions(trackGroup: TrackGroup) = embeddedCaptions[trackGroup]

    fun getEmbeddedTimecodes(trackGroup: TrackGroup) = embeddedTimecodes[trackGroup]

    /**
     * Scans both maps in linear time, captions first, and returns the owning video group, or null
     * for video, audio or unknown groups.
     */
    fun getParentOfEmbeddedTrackGroup(trackGroup: TrackGroup): TrackGroup? {
        embeddedCaptions.entries.firstOrNull { it.value == trackGroup }?.let { return it.key }
        embeddedTimecodes.entries.firstOrNull { it.value == trackGroup }?.let { return it.key }
        return null
    }

    /**
     * True only for caption and timecode groups built by this mapper.
     */
    fun isEmbeddedTrackGroup(trackGroup: TrackGroup) =
        embeddedCaptions.values.contains(trackGroup) || embeddedTimecodes.values.contains(trackGroup)
}
