package com.briridor.virtuososdk.internal.impl.manifeststream

import com.briridor.common.internal.hlsparser.M3u8ParserUtils
import com.briridor.common.internal.hlsparser.ParserUtils
import java.util.UUID

/**
 * A playlist of an HLS asset: the master, a variant (bitrate), or an audio, subtitle or caption
 * rendition. The parse fills its segments; the track selector marks the items to download as
 * cached.
 */
abstract class StreamItem(
    val sourceUrl: String,
    val uuid: String,
    val manifestType: ManifestType,
    val fastplay: Boolean = false,
    val fastplayIntervals: Int = 0
) {
    /** The folder that relative URIs of the playlist resolve against. */
    var basePath: String = if (sourceUrl.startsWith("http")) ParserUtils.removeLastPathComponent(sourceUrl) else sourceUrl
    val segments: MutableList<SegmentInfo> = mutableListOf()
    var containsEncryption = false
    var cached = false
    open val localFileHint: String? = null

    /** The lines that stand for the item in the master playlist. */
    open val manifestLines: List<String> = emptyList()

    fun findExactDuplicateSegment(url: String): SegmentInfo? = segments.firstOrNull { it.url == url }
}

/** The master playlist; its variants and renditions are its sub-manifests. */
class MasterManifestStreamItem(url: String, uuid: String, fastplay: Boolean, segmentCount: Int) :
    StreamItem(url, uuid, ManifestType.ManifestTypeMaster, fastplay, segmentCount) {
    val subManifests: MutableList<StreamItem> = mutableListOf()
}

/** A playlist of video segments, with its target duration. */
abstract class VideoStreamBase(sourceUrl: String, uuid: String, fastplay: Boolean, fastplayIntervals: Int) :
    StreamItem(sourceUrl, uuid, ManifestType.ManifestTypeBitrate, fastplay, fastplayIntervals) {
    var segmentDuration: Int = 0
}

/** A variant of the master (EXT-X-STREAM-INF), with its attributes. */
class HlsVideoStreamItem(uri: String, val properties: Map<String, String>, fastplay: Boolean = false, fastplayIntervals: Int = 0) :
    VideoStreamBase(uri, UUID.randomUUID().toString(), fastplay, fastplayIntervals) {
    /** Set for a variant whose playlist another variant already stands for. */
    var duplicate = false
    val bandwidth: Long get() = properties["BANDWIDTH"]?.toLongOrNull() ?: 0
    override val manifestLines = listOf("#EXT-X-STREAM-INF:" + M3u8ParserUtils.buildAttributeList(properties))
}

/** The media playlist that the asset's URL names itself (no master): it stands for its own folder. */
class HlsInlineVideoStreamItem(base: String, uuid: String, fastplay: Boolean = false, fastplayIntervals: Int = 0) :
    VideoStreamBase(base, uuid, fastplay, fastplayIntervals)

/** A rendition of the master (EXT-X-MEDIA), with its attributes (lower-case names). */
abstract class HlsMediaStreamItem(uri: String, type: ManifestType, val properties: Map<String, String>, fastplay: Boolean, fastplayIntervals: Int) :
    StreamItem(uri, UUID.randomUUID().toString(), type, fastplay, fastplayIntervals) {
    val groupId: String? get() = properties["group-id"]
    val language: String? get() = properties["language"]
    /** Its line, the URI left as a tag that the proxy fills in with the local playlist. */
    override val manifestLines = listOf("#EXT-X-MEDIA:" + M3u8ParserUtils.buildAttributeList(
        properties.mapKeys { it.key.uppercase() }.let { if (it.containsKey("URI")) it + ("URI" to "URI_TAG") else it }))
    override val localFileHint: String get() = uuid
}

class HlsAudioStreamItem(uri: String, properties: Map<String, String>, fastplay: Boolean = false, fastplayIntervals: Int = 0) :
    HlsMediaStreamItem(uri, ManifestType.ManifestTypeAudio, properties, fastplay, fastplayIntervals)

class HlsSubtitleStreamItem(uri: String, type: ManifestType, properties: Map<String, String>, fastplay: Boolean = false, fastplayIntervals: Int = 0) :
    HlsMediaStreamItem(uri, type, properties, fastplay, fastplayIntervals)
