/*
 * Reads a DASH manifest (MPD) from the given byte source with an XmlPullParser, looking for the
 * first video representation that yields a segment list. That list is returned from parse(), and
 * the length of one segment, in whole seconds, is kept in segmentDuration. parse() walks the
 * top-level tags and tracks the playlist base URL, the current Period and any segment element
 * declared above the adaptation sets. parseAdaptationSet and parseRepresentation then descend,
 * chaining DashManifestHashSegmentBase nodes as parents so that base URLs, attributes and segment
 * descriptions pass down. Every loop stops at its closing tag, on coroutine cancellation, or (in
 * the outer and adaptation-set loops) once results is set.
 */
package com.briridor.common.internal.dashparser

import com.briridor.common.internal.exceptions.ParseException
import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.manifeststream.ManifestType
import com.briridor.common.manifeststream.SegmentInfoBase
import com.briridor.common.utility.Logger
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.util.Util
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive
import okio.BufferedSource
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * The manifest is read from data; sourceUrl, with its last path component removed, becomes the
 * initial base for resolving relative segment URLs.
 */
class DashManifestHashParser(private val data: BufferedSource, private val sourceUrl : String) {

    /**
     * Playlist-level base URL. A BaseURL element outside any Period replaces it, resolved against
     * its current value. It is the last fallback base for every segment node.
     */
    private var baseUrl = ""
    /**
     * The factory is built once per instance, and a failure here surfaces as a RuntimeException
     * from the constructor rather than from parse().
     */
    private val xmlParserFactory : XmlPullParserFactory = try {
        XmlPullParserFactory.newInstance()
    } catch (e: XmlPullParserException) {
        throw RuntimeException("Couldn't create XmlPullParserFactory instance: ${e.message}")
    }

    /**
     * Stays null until the first video representation produces its segment list. Once it is set,
     * the parse and adaptation-set loops exit, and parse() returns it.
     */
    private var results : List<SegmentInfoBase>? = null
    /**
     * Seconds per segment, rounded up. It is 0 when the duration is unknown, and it is written
     * only at the moment results is set.
     */
    val segmentDuration: Int
        get() = _segmentDuration

    private var _segmentDuration = 0

    // DASH supports xml tags appearing in any order, and their values can inherit from or override other values.
    // We also need to keep track of nodes that need to be collapsed up the hierarchy, either for the duration of a block
    // in the xml document or for the whole playlist.
    private var currentRepresentation : DashRepresentationBase? = null
        /**
         * currentRepresentation is shared with the SegmentBase/List/Template parsers called inside
         * a Representation, so their stream items attach to it and read its manifest type.
         * parseRepresentation clears it when the Representation ends.
         */
        private set
    /**
     * Set by parsePeriodTiming when a Period opens and cleared when it closes. Its baseUrl takes
     * priority for adaptation sets, and its durationMs feeds the timeline and segment-duration
     * calculations.
     */
    private var currentPeriod : DashPeriod? = null
        private set

    init {
        baseUrl = ParserUtils.removeLastPathComponent(sourceUrl)
    }

    /**
     * Errors from the XML reader and from argument or state checks are caught and kept only as
     * message text. That text appears in the ParseException only when no representation produced
     * results, including when the document ends or the coroutine is cancelled first.
     */
    suspend fun parse(): List<SegmentInfoBase> {
        var error = ""
        try {
            var segmentBase: DashManifestHashSegmentBase? = null
            val xmlInputParser: XmlPullParser = xmlParserFactory.newPullParser()
            xmlInputParser.setInput(data.inputStream(), null)
            // The first event after setInput must be the MPD start tag; anything else is rejected
            // before any state is touched.
            if (xmlInputParser.next() != XmlPullParser.START_TAG || "MPD" != xmlInputParser.name) throw ParseException("inputStream does not contain a valid media presentation description")
            val endingTag = xmlInputParser.name
            // Parsed as an xs:duration into milliseconds, or C.TIME_UNSET when the attribute is
            // absent.
            var mediaPresentationDurationMs = parseDuration(xmlInputParser.getAttributeValue("mediaPresentationDuration"), C.TIME_UNSET)
            // Default start of the next Period that has no start attribute.
            var periodStartMs: Long = 0
            do {
                // nextToken reports every token (text, comments, end tags), so only the listed
                // start tags and the Period end tag act, and everything else falls through to the
                // loop test.
                xmlInputParser.nextToken()
                // The base URL is either the entire URL, the last path component or a relative path to replace the last path component.
                // It can be specified on a per period or a per whole-playlist basis.
                if (xmlInputParser.isStartTag("BaseURL")) {
                    val periodBaseUrl = xmlInputParser.parseNextText("BaseURL")
                    val period = currentPeriod
                    // Inside a Period, the BaseURL applies only to that Period; otherwise it
                    // becomes the new playlist base.
                    if (period != null) {
                        period.baseUrl = normalizeSegmentUrl(periodBaseUrl, baseUrl)
                    } else {
                        baseUrl = normalizeSegmentUrl(periodBaseUrl, baseUrl)
                    }
                } else if (xmlInputParser.isStartTag("AdaptationSet")) {
                    // Any segment element seen so far at the top level becomes the adaptation
                    // set's parent node.
                    parseAdaptationSet(xmlInputParser, segmentBase)
                } else if (xmlInputParser.isStartTag("SegmentBase")) {
                    // A top-level segment element replaces any earlier one; the latest one seen
                    // before an AdaptationSet is the one passed down.
                    segmentBase = parseSegmentBase(xmlInputParser, null)
                } else if (xmlInputParser.isStartTag("SegmentList")) {
                    segmentBase = parseSegmentList(xmlInputParser, null)
                } else if (xmlInputParser.isStartTag("SegmentTemplate")) {
                    segmentBase = parseSegmentTemplate(xmlInputParser, null)
                } else if (xmlInputParser.isStartTag("Period")) {
                    // The default duration is whatever remains of the presentation. For example,
                    // with mediaPresentationDuration PT60S and a first Period without attributes,
                    // the start is 0 and the duration is 60000 ms.
                    parsePeriodTiming(xmlInputParser, periodStartMs, mediaPresentationDurationMs - periodStartMs)
                    val period: DashPeriod? = currentPeriod
                    // The next Period's default start is this Period's start plus its duration,
                    // e.g. 0 + 30000 = 30000 ms. It is C.TIME_UNSET when the duration is unknown.
                    val startOffsetMs = period?.durationMs ?: C.TIME_UNSET
                    val map = mutableMapOf<String, String>()
                    parseCommonAttributesToMap(xmlInputParser, map)
                    currentPeriod?.attributes = map
                    periodStartMs = if (startOffsetMs == C.TIME_UNSET) C.TIME_UNSET else (currentPeriod?.startMs ?: 0L) + startOffsetMs
                } else if (xmlInputParser.isEndTag("Period")) {
                    // Clearing the period sends later BaseURL elements to the playlist level and
                    // removes the period duration from later calculations.
                    currentPeriod = null
                }
            // Break loop if we reach the closing MPD tag
            // Break loop if the coroutine is no longer active
            // Break loop if we've found a result
            } while (!xmlInputParser.isEndTag(endingTag) && coroutineContext.isActive && results == null)
        } catch (e: IOException) {
            error = e.message.toString()
        } catch (e: IllegalArgumentException) {
            error = e.message.toString()
        } catch (e: IllegalStateException) {
            error = e.message.toString()
        } catch (e: XmlPullParserException) {
            error = e.message.toString()
        }
        // Also reached with an empty error text when parsing finished without finding a video
        // representation.
        return results ?: throw ParseException("No segments found: $error ")
    }


    /**
     * The node's base URL is chosen in this order: the current Period's non-empty base URL, then
     * the parent node's, then the playlist base.
     */
    private suspend fun parseAdaptationSet(parser:XmlPullParser, segmentBaseParent : DashManifestHashSegmentBase?) {
        val map = mutableMapOf<String, String>()
        parseCommonAttributesToMap(parser, map)
        // BaseContentTag provides a decent amount of meta/information about the item.
        // Content and attribute information is collapsed here and then used throughout the nodes contained.
        var parseContent =
            DashManifestHashSegmentBase(
                currentPeriod?.baseUrl?.takeIf { it.isNotEmpty() } ?: segmentBaseParent?.baseUrl ?: baseUrl,
                null,
                null,
                segmentBaseParent,
                attributes = map
            )
        // Check for a defined Media Type/Type in some content types. If it's not video (bitrate)
        // content then we skip it
        val mimeType = parseContent.attributes["mimeType"]
        // A mimeType on the AdaptationSet decides the whole set. Non-video sets are skipped
        // entirely, and an unrecognised type throws from streamTypeFromMime. Without a mimeType,
        // each Representation decides for itself.
        if (mimeType != null) {
            val mediaType = streamTypeFromMime(mimeType)
            parseContent.mimeType = mimeType
            parseContent.manifestType = mediaType
            if (mediaType != ManifestType.ManifestTypeBitrate) {
                parser.skipTag()
                return
            }
        }
        // End attribute checking
        var newBaseContent: DashManifestHashSegmentBase
        // Content parsing - loop will stop if we've found the closing content tag,
        // if we've been cancelled or created a result already
        do {
            parser.nextToken()
            // Attempt to collapse up relevant content into the base content for later use
            if (parser.isStartTag("Representation")) {
                // The Representation receives the parseContent built so far, so only segment
                // elements that appear before it in the set are inherited.
                parseRepresentation(parser, parseContent)
            } else if (parser.isStartTag("SegmentList")) {
                // Each segment element becomes the new parseContent, with the previous node as its
                // parent, so later representations inherit it.
                newBaseContent = parseSegmentList(parser, parseContent)
                parseContent = newBaseContent
            } else if (parser.isStartTag("SegmentTemplate")) {
                newBaseContent = parseSegmentTemplate(parser, parseContent)
                parseContent = newBaseContent
            } else if (parser.isStartTag("SegmentBase")) {
                newBaseContent = parseSegmentBase(parser, parseContent)
                parseContent = newBaseContent
            } else {
                // Any other token, including unknown child elements, is handed to skipTag.
                parser.skipTag()
            }
        } while (!parser.isEndTag("AdaptationSet")  && coroutineContext.isActive  && results == null)
    }

    /**
     * The Representation's attributes are merged with the inherited node's, and its segment
     * description is resolved. If it is the first video representation, its segment list becomes
     * the parse result and the segment duration is computed.
     */
    private suspend fun parseRepresentation(parser: XmlPullParser, segmentBaseParent : DashManifestHashSegmentBase?) {
        // Parse any processable attributes on the Representation Node itself
        // If not present attempt to copy up from BaseContent (ContentNode)
        val map = mutableMapOf<String, String>()
        parseCommonAttributesToMap(parser, map)
        // An existing currentRepresentation is reused; otherwise a new one is created. It is
        // stored before any segment element is parsed so that those parsers attach to it.
        val representation = currentRepresentation ?: DashRepresentationBase()
        currentRepresentation = representation
        var parseContent = DashManifestHashSegmentBase(segmentBaseParent?.baseUrl ?: baseUrl, null, currentRepresentation, segmentBaseParent, attributes = map)

        // Check for a defined Media Type/Type in some content types
        val mimeType = parseContent.attributes["mimeType"]
        // A mimeType on the Representation overrides the type inherited from the adaptation set.
        // Without one, the node keeps the manifestType it was constructed with from its parent.
        if (mimeType != null) {
            val mediaType = streamTypeFromMime(mimeType)
            parseContent.mimeType = mimeType
            parseContent.manifestType = mediaType
        }

        if (parseContent.manifestType != ManifestType.ManifestTypeBitrate) {
            parser.skipTag()
            return
        }
        // Content nodes take precedence to the ContentNode.
        representation.attributes = parseContent.attributes.toMap()
        representation.manifestType = parseContent.manifestType
        var hasBaseUrl = false
        do {
            parser.nextToken()
            if (parser.isStartTag("BaseURL")) {
                val representationBaseUrl = parser.parseNextText("BaseURL")
                // Resolved against the inherited base, so a relative BaseURL nests under the
                // adaptation set or period base.
                parseContent.baseUrl = normalizeSegmentUrl(representationBaseUrl, parseContent.baseUrl)
                hasBaseUrl = true
            } else if (parser.isStartTag("SegmentList")) {
                // Each segment element replaces parseContent, with the previous node as its
                // parent.
                parseContent = parseSegmentList(parser, parseContent)
            } else if (parser.isStartTag("SegmentTemplate")) {
                parseContent = parseSegmentTemplate(parser, parseContent)
            } else if (parser.isStartTag("SegmentBase")) {
                ParserUtils.lastPathComponent(parseContent.baseUrl)
                parseContent = parseSegmentBase(parser, parseContent)
            } else if (parser.isEndTag("Representation")) {
                // If this node has no associated stream item (segment base or segment list),
                // we make it a segment base inferred from the BaseURL
                if (parseContent.streamItem == null) {
                    // With a BaseURL but no segment element, the whole BaseURL is treated as one
                    // SegmentBase item. With neither, streamItem stays null and the check after
                    // the loop throws.
                    if (hasBaseUrl) {
                        parseContent.streamItem = SegmentBaseItem(
                            parseContent.baseUrl,
                            representation.manifestType,
                            parseContent.attributes,
                            parseContent.baseUrl
                        )
                    }
                }
            } else if (parser.isStartTag()) {
                // Unknown child elements are skipped whole; other tokens, such as text, only
                // produce a log line.
                parser.skipTag()
            } else {
                Logger.d("Not processing ${parser.name} tag")
            }
        } while (!parser.isEndTag("Representation")  && coroutineContext.isActive)
        // Thrown even for a video representation, which ends the whole parse.
        val si = parseContent.streamItem ?: throw ParseException("Representation parsed with no Segment content")
        // Now, update the stream item with the updated node attributes from the XML - the
        // stream we're currently processing should take precedent over the parents
        si.attributes = representation.attributes
        si.updateManifestType(representation.manifestType)
        val duration = currentPeriod?.durationMs ?: C.TIME_UNSET

        // si.segments, read below, is the list that becomes the parse result.
        si.populateSegments(representation, duration)
        // The results == null check keeps the first video representation. Setting results ends the
        // adaptation-set and outer loops.
        if (si.manifestType == ManifestType.ManifestTypeBitrate && results == null) {
            // Use the first video representation found
            results = si.segments
            // A missing duration is derived from the period, in timescale ticks. For example,
            // 60000 ms at timescale 90000 is 5,400,000 ticks, which over 30 segments gives 180000
            // ticks per segment.
            if (si.duration == 0L || si.duration == C.TIME_UNSET) {
                // let's use the period duration if we have one
                val periodDurationMs = currentPeriod?.durationMs ?: C.TIME_UNSET
                if (periodDurationMs != C.TIME_UNSET && si.segments.isNotEmpty()) {
                    si.duration = Util.scaleLargeTimestamp(periodDurationMs, si.timescale.toLong(), 1000) / si.segments.size
                }
            }
            // Ticks are converted to seconds and rounded up: 180000 / 90000 = 2, while 181000 /
            // 90000 becomes 3. A scale of 0 makes toBigIntegerExact exact.
            _segmentDuration =if(si.duration == C.TIME_UNSET)
                0 else { BigDecimal(si.duration)
                    .divide(BigDecimal(si.timescale), 0, RoundingMode.CEILING).toBigIntegerExact().toInt()
            }
        }
        // Cleared so that the next Representation starts from a fresh DashRepresentationBase.
        currentRepresentation = null
    }

    /**
     * Only names listed in commonAttributes are copied, and only when present. Absent attributes
     * leave existing map entries untouched.
     */
    private fun parseCommonAttributesToMap(parser: XmlPullParser, values : MutableMap<String, String>) {
        commonAttributes.forEach {
            parser.getAttributeValue(it)?.let{ value ->
                values[it] = value
            }
        }
    }

    /**
     * A SegmentBase becomes a single item with an empty URL, taking its path reference from the
     * parent's base URL. Its type comes from the parent, defaulting to video. The item is attached
     * to the current (or a new) representation.
     */
    private suspend fun parseSegmentBase(parser: XmlPullParser, segmentBase: DashManifestHashSegmentBase?): DashManifestHashSegmentBase {
        val scheme = currentRepresentation ?: DashRepresentationBase()
        val parentPathReference = segmentBase?.baseUrl ?: baseUrl
        val type = segmentBase?.manifestType ?: ManifestType.ManifestTypeBitrate
        val item = SegmentBaseItem("", type, emptyMap(), parentPathReference)
        scheme.streamItem = item
        // Only the presence of SegmentBase matters: every child token is passed to skipTag until
        // the closing tag.
        do {
            parser.nextToken()
            parser.skipTag()
        } while (!parser.isEndTag("SegmentBase") && coroutineContext.isActive)
        return DashManifestHashSegmentBase(baseUrl, item, scheme, segmentBase)
    }

    /**
     * SegmentURL children are numbered from 1 in document order. The index advances only when an
     * entry yields a segment, so dropped entries leave no gaps. A SegmentTimeline is parsed using
     * the period duration in milliseconds.
     */
    private suspend fun parseSegmentList(parser : XmlPullParser, segmentBase: DashManifestHashSegmentBase?) : DashManifestHashSegmentBase {
        val content = currentRepresentation ?: DashRepresentationBase()

        val parentPathReference = segmentBase?.baseUrl ?: baseUrl
        val sList = SegmentListItem(parentPathReference, content.manifestType, emptyMap(), baseUrl)
        val segments = sList.segments
        var index = 1
        do {
            parser.nextToken()
            if (parser.isStartTag("SegmentURL")) {
                parseMediaRangeUrl(parser, index, false, parentPathReference)?.let {
                    segments.add(it)
                    index ++
                }
            } else if (parser.isStartTag("SegmentTimeline")) {
                val duration = currentPeriod?.durationMs ?: C.TIME_UNSET
                sList.timeline = parseSegmentTimeline(parser, duration)
            } else if (parser.isStartTag()) {
                parser.skipTag()
            }
        } while (!parser.isEndTag("SegmentList")  && coroutineContext.isActive)

        return DashManifestHashSegmentBase(parentPathReference, sList, content, segmentBase)
    }

    /**
     * The attribute names depend on initializationSegment: sourceURL and range for an
     * initialization entry, media and mediaRange otherwise.
     */
    fun parseMediaRangeUrl(parser: XmlPullParser, segmentIndex: Int, initializationSegment: Boolean, baseUrl: String): SegmentInfoBase? {
        var urlText = parser.getAttributeValue(if (initializationSegment) "sourceURL" else "media")
        val range = parser.getAttributeValue(if (initializationSegment) "range" else "mediaRange")
        var rangeStart = -1
        var rangeLength = -1
        if (range != null) {
            try {
                // The range is "start-end", inclusive, so "100-199" gives start 100 and length
                // 100. With a start only, the length is -1. An empty or non-numeric part becomes a
                // ParseException.
                val splitRange = range.split("-")
                if (splitRange.isNotEmpty()) {
                    rangeStart = splitRange[0].toInt()
                    rangeLength = if (splitRange.size > 1) {
                        splitRange[1].toInt() - rangeStart + 1
                    } else {
                        -1
                    }
                }
            } catch (e: NumberFormatException) {
                Logger.w("Could not parse range defined in DASh manifest: $range")
                throw ParseException("Failed to parse range in segment definition")
            }
        }
        // An entry with a range but no URL points at the base URL; one with neither returns null
        // and is not added.
        if ((rangeStart >= 0 || rangeLength >= 0) && urlText == null) {
            // even if we don't have a url we'll treat it as a valid segment even though
            // we will probably get an error on download.
            urlText = baseUrl
        }
        // The duration is left at 0, and the URL is resolved against baseUrl unless it already
        // starts with "http".
        return urlText?.let { SegmentInfoBase(segmentIndex, normalizeSegmentUrl(it, baseUrl), 0f, rangeStart, rangeLength) }
    }

    /**
     * A non-numeric duration, timescale or startNumber throws NumberFormatException, which parse()
     * catches as an IllegalArgumentException.
     */
    private suspend fun parseSegmentTemplate(parser:XmlPullParser, segmentBase : DashManifestHashSegmentBase?): DashManifestHashSegmentBase {
        val parentPathReference = segmentBase?.baseUrl ?: baseUrl
        // Duration, timescale and start number can be given on the template itself;
        // the timescale can also be inherited from the parent node's attributes
        val duration = parser.getAttributeValue("duration")?.toLong() ?: C.TIME_UNSET
        // The timescale falls back to the parent node's attributes and then to C.TIME_UNSET;
        // startNumber defaults to 1.
        val timescale = parser.getAttributeValue("timescale")?.toLong()
            ?: segmentBase?.attributes?.get("timescale")?.toLong() ?: C.TIME_UNSET
        val startNumber = parser.getAttributeValue("startNumber")?.toLong() ?: 1
        val urlTemplate = parser.getAttributeValue("media")
        // A template without media only carries attributes for later templates to inherit. For
        // example, an AdaptationSet-level template with timescale="90000" lets a Representation
        // template omit timescale.
        if (urlTemplate == null) {
            val map = mutableMapOf<String, String>()
            listOf(
                "bandwidth",
                "startNumber",
                "timescale",
                "duration"
            ).forEach {
                parser.getAttributeValue(it)?.let{ value ->
                    map[it] = value
                }
            }
            parser.skipTag()
            return DashManifestHashSegmentBase(
                baseUrl,
                null,
                currentRepresentation ?: DashRepresentationBase(),
                segmentBase,
                attributes = map
            )
        }
        val seg = UrlTemplate.compile(urlTemplate)
        // The parent's mimeType is filled in from its attributes only when it is still unset.
        if (segmentBase != null && segmentBase.mimeType == null) {
            // Only fill in the mime type if the parent doesn't have one yet
            segmentBase.attributes["mimeType"]?.let { mimeType ->
                val mediaType = streamTypeFromMime(mimeType)
                segmentBase.mimeType = mimeType
                segmentBase.manifestType = mediaType
            }
        }
        // The initialization template is optional; it is null when the attribute is absent.
        val initSegment = parser.getAttributeValue("initialization")?.let {  UrlTemplate.compile(it) }
        // The type comes from the current representation, defaulting to video when there is none.
        val type = currentRepresentation?.manifestType ?: ManifestType.ManifestTypeBitrate
        val st = SegmentTemplateItem(parentPathReference, type, emptyMap(), baseUrl, seg, initSegment)
        st.duration = duration
        st.startNumber = startNumber
        st.timescale = timescale

        do {
            parser.nextToken()
            if (parser.isStartTag("SegmentTimeline")) {
                val periodDurationMs = currentPeriod?.durationMs ?: C.TIME_UNSET
                // The timeline end must be in template ticks: 10000 ms at timescale 90000 gives
                // 900000. coerceAtLeast(1) keeps a missing (C.TIME_UNSET) or zero timescale from
                // scaling by a negative or zero factor.
                st.timeline = parseSegmentTimeline(parser,
                    if (periodDurationMs == C.TIME_UNSET) C.TIME_UNSET
                    else Util.scaleLargeTimestamp(periodDurationMs, timescale.coerceAtLeast(1), 1000))
            } else if (parser.isStartTag()) {
                parser.skipTag()
            }
        } while (!parser.isEndTag("SegmentTemplate")  && coroutineContext.isActive)
        val scheme = currentRepresentation ?: DashRepresentationBase()
        return DashManifestHashSegmentBase(baseUrl, st, scheme, segmentBase)
    }

    @Throws(XmlPullParserException::class, IOException::class)
    suspend fun parseSegmentTimeline(parser:XmlPullParser, timelineDuration : Long): List<SegmentTimelineElement> {
        var elementRepeat = 0
        var elementDuration = C.TIME_UNSET
        var hasTimeline = false
        var elementTime : Long
        var startTime = 0L
        val segmentTimeline = mutableListOf<SegmentTimelineElement>()
        do {
            parser.nextToken()
            if (parser.isStartTag("S")) {
                elementTime = parser.getAttributeValue("t")?.toLong() ?: C.TIME_UNSET
                // The previous entry is flushed with this entry's t as its end time. The returned
                // time is where that entry's last segment ends.
                if (hasTimeline) {
                    // We've just seen the previous segment
                    startTime = addSegmentTimelineElementsToList(
                        segmentTimeline,
                        startTime,
                        elementDuration,
                        elementTime,
                        elementRepeat
                    )
                }
                // Without t, this entry continues from where the previous one ended.
                if (elementTime == C.TIME_UNSET) {
                    // if there is no segment timelin time on the SegmentTimeline tag (t=), then we use the startTime
                    elementTime = startTime
                }
                elementDuration = parser.getAttributeValue("d")?.toLong() ?: C.TIME_UNSET
                // A missing r means the entry occurs once.
                elementRepeat = parser.getAttributeValue("r")?.toInt() ?: 0
                hasTimeline = true
                startTime = elementTime
            } else if (parser.isStartTag()) {
                parser.skipTag()
            }
        } while (!parser.isEndTag("SegmentTimeline")  && coroutineContext.isActive)
        // The last entry is flushed with timelineDuration as its end.
        if (hasTimeline) {
            // this will contain 0 segments if the segment timeline duration is 0!
            addSegmentTimelineElementsToList(
                segmentTimeline,
                startTime,
                elementDuration,
                timelineDuration,
                elementRepeat
            )
        }

        return segmentTimeline
    }

    /**
     * An r of 0 or more gives r + 1 elements. A negative r fills up to endTime: start 0, end 10
     * and d 3 give ceil(10/3) = 4 elements, at 0, 3, 6 and 9. The time after the last element (12)
     * is returned so the next entry can continue from it.
     */
    fun addSegmentTimelineElementsToList(
        list: MutableList<SegmentTimelineElement>,
        startTime: Long,
        elementDuration: Long,
        endTime: Long,
        elementRepeat: Int,
    ):Long {
        var time = startTime
        val count = if (elementRepeat >= 0) {
            // r= is an input to the number of times a segment element occurs so we add 1
            elementRepeat + 1
        } else {
            Util.ceilDivide(endTime - startTime, elementDuration).toInt()
        }
        for (i in 0 until count) {
            list.add(SegmentTimelineElement(time, elementDuration))
            time += elementDuration
        }
        return time
    }

    /**
     * Both values are xs:durations converted to milliseconds (PT30S gives 30000). Each new Period
     * replaces currentPeriod.
     */
    fun parsePeriodTiming(parser: XmlPullParser, defaultStartMs: Long, defaultDurationMs: Long) {
        val startMs = parser.getAttributeValue("start")?.let { Util.parseXsDuration(it) } ?: defaultStartMs
        val durationMs = parseDuration(parser.getAttributeValue("duration"), defaultDurationMs)

        currentPeriod = DashPeriod(startMs, durationMs)
    }

    /**
     * A null value yields the default; a present value is parsed as an xs:duration in
     * milliseconds.
     */
    private fun parseDuration(stringValue: String?, defaultDuration: Long): Long {
        return stringValue?.let { Util.parseXsDuration(it) } ?: defaultDuration
    }

    /**
     * Matching is by prefix: "video/mp4" maps to the bitrate type and "audio/mp4" to audio, while
     * a type such as "text/vtt" throws.
     */
    private fun streamTypeFromMime(mimeType: String) : ManifestType {
        return when {
            mimeType.startsWith("audio") -> ManifestType.ManifestTypeAudio
            mimeType.startsWith("video") -> ManifestType.ManifestTypeBitrate
            mimeType.startsWith("subtitle") -> ManifestType.ManifestTypeCC
            mimeType.startsWith("application") -> ManifestType.ManifestTypeApplication
            else -> throw ParseException("Unrecognized media type in dash manifest: $mimeType")
        }
    }

    /**
     * Any URL starting with "http", including "https", is kept as given; anything else is resolved
     * against baseUrl.
     */
    private fun normalizeSegmentUrl(url: String, baseUrl: String) : String =
        if (!url.startsWith("http")) {
            ParserUtils.uriFromBaseAndPath(baseUrl, url)
        } else {
            url
        }


    /**
     * Absolute URLs are reduced to their last path component; other URLs are returned unchanged.
     */
    private fun cleanInternalSegmentUrl(url: String) : String =
        if (url.startsWith("http")) {
             ParserUtils.lastPathComponent(url)
        } else {
            url
        }


    companion object {
        /**
         * These are the attribute names copied from Period, AdaptationSet and Representation
         * elements into their attribute maps.
         */
        val commonAttributes = listOf("mimeType", "id", "codecs", "width", "height", "lang", "bandwidth", "startNumber", "timescale", "duration")
    }
}
