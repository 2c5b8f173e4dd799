package com.briridor.common.internal.dashparser

import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.SegmentInfoBase

/** Start time and duration, in timescale units, of one entry of a SegmentTimeline. */
data class SegmentTimelineElement(val startTime: Long, val duration: Long)

/** A Period's start and duration in ms. */
internal class DashPeriod(val startMs: Long, val durationMs: Long) {
    var baseUrl: String = ""
    var attributes: Map<String, String> = emptyMap()
}

/** The attributes of the Representation being parsed and the stream item that lists its segments. */
internal class DashRepresentationBase {
    var attributes: Map<String, String> = emptyMap()
    var manifestType: ManifestType = ManifestType.ManifestTypeBitrate
    var streamItem: DashStreamItem? = null
}

/**
 * A node of the MPD (AdaptationSet, Representation or segment element) with what it inherits:
 * the stream item, mime type, manifest type and attributes of [parent], its own attributes
 * taking precedence.
 */
internal class DashManifestHashSegmentBase(
    var baseUrl: String,
    streamItem: DashStreamItem?,
    val representation: DashRepresentationBase?,
    parent: DashManifestHashSegmentBase?,
    attributes: MutableMap<String, String> = mutableMapOf()
) {
    var streamItem: DashStreamItem? = streamItem ?: parent?.streamItem
    var mimeType: String? = parent?.mimeType
    var manifestType: ManifestType = parent?.manifestType ?: ManifestType.ManifestTypeBitrate
    val attributes: MutableMap<String, String> = ((parent?.attributes ?: emptyMap()) + attributes).toMutableMap()
}

/**
 * The segments of one stream, from a SegmentBase, SegmentList or SegmentTemplate. [parentBase]
 * is the URL that relative segment URLs resolve against; [duration] is in [timescale] units.
 */
internal abstract class DashStreamItem(
    val parentBase: String,
    type: ManifestType,
    var attributes: Map<String, String>,
    val baseUrl: String
) {
    var manifestType: ManifestType = type
        private set
    val segments: MutableList<SegmentInfoBase> = mutableListOf()
    var duration: Long = 0
    var timescale: Long = 1

    fun updateManifestType(type: ManifestType) {
        manifestType = type
    }

    abstract fun populateSegments(representation: DashRepresentationBase, periodDurationMs: Long)

    protected fun resolve(url: String): String =
        if (url.startsWith("http")) url else ParserUtils.uriFromBaseAndPath(parentBase, url)
}

/** A single file holds the whole stream. */
internal class SegmentBaseItem(private val url: String, type: ManifestType, attributes: Map<String, String>, baseUrl: String) :
    DashStreamItem(baseUrl, type, attributes, baseUrl) {
    override fun populateSegments(representation: DashRepresentationBase, periodDurationMs: Long) {
        if (segments.isEmpty()) segments.add(SegmentInfoBase(0, resolve(url.ifEmpty { parentBase }), 0f, -1, -1))
    }
}

/** The parser adds the SegmentURL entries to [segments]; a timeline gives their duration. */
internal class SegmentListItem(parentBase: String, type: ManifestType, attributes: Map<String, String>, baseUrl: String) :
    DashStreamItem(parentBase, type, attributes, baseUrl) {
    var timeline: List<SegmentTimelineElement> = emptyList()

    override fun populateSegments(representation: DashRepresentationBase, periodDurationMs: Long) {
        if (duration <= 0 && timeline.isNotEmpty()) duration = timeline[0].duration
    }
}

/**
 * Segment URLs built from the media template, numbered from [startNumber], one for each timeline
 * entry or, without a timeline, as many segments of [duration] as the period holds.
 */
internal class SegmentTemplateItem(
    parentBase: String,
    type: ManifestType,
    attributes: Map<String, String>,
    baseUrl: String,
    private val media: UrlTemplate,
    private val initialization: UrlTemplate?
) : DashStreamItem(parentBase, type, attributes, baseUrl) {
    var startNumber: Long = 1
    var timeline: List<SegmentTimelineElement> = emptyList()

    override fun populateSegments(representation: DashRepresentationBase, periodDurationMs: Long) {
        if (timescale <= 0) timescale = representation.attributes[DashConstants.TIMESCALE]?.toLong() ?: 1
        val id = representation.attributes[DashConstants.ID]
        val bandwidth = representation.attributes[DashConstants.BANDWIDTH]?.toLong() ?: 0
        segments.clear()
        if (timeline.isNotEmpty()) {
            if (duration <= 0) duration = timeline[0].duration
            timeline.forEachIndexed { i, element ->
                val url = media.buildUri(id, startNumber + i, bandwidth, element.startTime)
                segments.add(SegmentInfoBase(i, resolve(url), element.duration.toFloat() / timescale, -1, -1))
            }
        } else if (duration > 0 && periodDurationMs > 0) {
            val count = (periodDurationMs * timescale + duration * 1000 - 1) / (duration * 1000)
            for (i in 0 until count) {
                val url = media.buildUri(id, startNumber + i, bandwidth, i * duration)
                segments.add(SegmentInfoBase(i.toInt(), resolve(url), duration.toFloat() / timescale, -1, -1))
            }
        }
    }
}

/**
 * A SegmentTemplate URL: literal text with $RepresentationID$, $Number$, $Bandwidth$ and $Time$
 * identifiers (each with an optional printf width such as %05d) and $$ for a dollar sign.
 */
internal class UrlTemplate private constructor(private val literals: List<String>, private val identifiers: List<Pair<String, String>>) {

    fun buildUri(representationId: String?, number: Long, bandwidth: Long, time: Long): String {
        val out = StringBuilder(literals[0])
        identifiers.forEachIndexed { i, (name, format) ->
            out.append(when (name) {
                DashConstants.REPRESENTATION_ID -> representationId ?: ""
                DashConstants.NUMBER -> String.format(format, number)
                DashConstants.BANDWIDTH_PARAM -> String.format(format, bandwidth)
                DashConstants.TIME -> String.format(format, time)
                else -> ""
            })
            out.append(literals[i + 1])
        }
        return out.toString()
    }

    companion object {
        fun compile(template: String): UrlTemplate {
            val literals = mutableListOf<String>()
            val identifiers = mutableListOf<Pair<String, String>>()
            val literal = StringBuilder()
            var i = 0
            while (i < template.length) {
                if (template.startsWith(DashConstants.ESCAPED_DOLLAR, i)) {
                    literal.append('$')
                    i += 2
                } else if (template[i] == '$') {
                    val end = template.indexOf('$', i + 1)
                    if (end < 0) throw IllegalArgumentException("Unterminated identifier in template $template")
                    val identifier = template.substring(i + 1, end)
                    val format = identifier.indexOf('%')
                    literals.add(literal.toString())
                    literal.setLength(0)
                    identifiers.add(if (format < 0) identifier to DashConstants.DEFAULT_FORMAT_TAG
                                    else identifier.substring(0, format) to identifier.substring(format).let { if (it.endsWith("d")) it else it + "d" })
                    i = end + 1
                } else {
                    literal.append(template[i++])
                }
            }
            literals.add(literal.toString())
            return UrlTemplate(literals, identifiers)
        }
    }
}
