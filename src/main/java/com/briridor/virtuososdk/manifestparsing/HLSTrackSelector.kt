package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.internal.impl.manifeststream.HlsMediaStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.HlsVideoStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestType
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem
import kotlin.math.abs

/**
 * Chooses what of a master playlist is downloaded: the variant whose bandwidth is nearest the
 * desired video bitrate (the first of equals), and the renditions of that variant's audio,
 * subtitle and caption groups that have playlists. The chosen items are marked cached.
 */
class HLSTrackSelector(
    val desiredVideoBitrate: Long,
    val fastPlay: Boolean = false,
    val fastplaySegmentCount: Int = 0,
    /** The parse's observer, whose track checks a re-parse for the ads keeps. */
    val observer: HLSParserObserver
) {
    fun selectTracks(items: List<StreamItem>) {
        val variants = items.filterIsInstance<HlsVideoStreamItem>()
        val chosen = variants.minByOrNull { abs(it.bandwidth - desiredVideoBitrate) }
        for (v in variants) v.cached = v === chosen
        for (r in items.filterIsInstance<HlsMediaStreamItem>()) {
            val group = when (r.manifestType) {
                ManifestType.ManifestTypeAudio -> chosen?.properties?.get("AUDIO")
                ManifestType.ManifestTypeSubtitles -> chosen?.properties?.get("SUBTITLES")
                else -> chosen?.properties?.get("CLOSED-CAPTIONS")
            }
            r.cached = group != null && r.groupId == group && r.sourceUrl.isNotEmpty()
        }
    }
}
