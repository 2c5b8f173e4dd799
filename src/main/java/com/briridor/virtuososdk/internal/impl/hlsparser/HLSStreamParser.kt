/*
 * Parses an HLS manifest from an okio source, first peeking to decide whether it is a media
 * playlist or a master playlist. A media playlist is handed whole to PlaylistParser. A master
 * playlist is read line by line: each EXT-X-MEDIA and EXT-X-STREAM-INF entry becomes an audio,
 * subtitle or video stream item, which is emitted on streamItemFlow and replaced in outputLines by
 * a marker carrying its uuid. Raw lines read are emitted on readLinesFlow. Both flows have no
 * replay or buffer, so values emitted before a collector subscribes are dropped and emit suspends
 * while collectors process each value.
 */
package com.briridor.virtuososdk.internal.impl.hlsparser

import androidx.annotation.VisibleForTesting
import com.briridor.common.internal.hlsparser.M3u8ParserUtils
import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.utility.Logger
import com.briridor.virtuososdk.internal.impl.manifeststream.HlsAudioStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.HlsInlineVideoStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.HlsSubtitleStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.HlsVideoStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestType
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem
import java.net.URI
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import okio.BufferedSource

/**
 * fastplay and fastplaySegmentCount are passed unchanged to every stream item and to
 * PlaylistParser; streamItem supplies the source URL and uuid and receives the computed basePath.
 */
class HLSStreamParser(
    data: BufferedSource,
    private val streamItem: StreamItem,
    private val fastplay: Boolean = false,
    private val fastplaySegmentCount: Int = 5
) {

    private val source: BufferedSource = data

    private val inlineItemFlow = MutableSharedFlow<StreamItem>()
    val streamItemFlow: SharedFlow<StreamItem> = inlineItemFlow

    private val readLinesMutableFlow = MutableSharedFlow<String>()
    val readLinesFlow: SharedFlow<String> = readLinesMutableFlow

    private val basePath: String
    private val outputLinesMutable = mutableListOf<String>()
    val outputLines: List<String> = outputLinesMutable

    private val errorMessages = mutableListOf<String>()
    class ParseException(message: String) : Exception(message)

    init {
        // For an http(s) source the item's existing basePath is kept; otherwise the last path
        // component of sourceUrl is removed to give its directory.
        basePath = if (streamItem.sourceUrl.startsWith("http")) streamItem.basePath else ParserUtils.removeLastPathComponent(streamItem.sourceUrl)
        // Written back so the stream item carries the same base used by normalizeURI.
        streamItem.basePath = basePath
    }

    /**
     * PlaylistParser shares readLinesMutableFlow, so media-playlist lines reach the same
     * readLinesFlow as master lines.
     */
    private suspend fun parseInlinePlaylist(source: BufferedSource) {
        val streamItem = HlsInlineVideoStreamItem(
            ParserUtils.removeLastPathComponent(this.streamItem.sourceUrl),
            this.streamItem.uuid,
            fastplay = fastplay,
            fastplayIntervals = fastplaySegmentCount
        )
        val parser = PlaylistParser(source, streamItem, fastplay, fastplaySegmentCount, readLinesMutableFlow)
        val playlistParserState = parser.parse()
        // On failure the error is recorded and a ParseException is thrown for parse to catch, so
        // nothing is emitted and no output lines are added.
        if (!playlistParserState.success) {
            errorMessages.add(playlistParserState.errorMessage)
            throw ParseException("Inline playlist parse failed: ${playlistParserState.errorMessage}")
        }
        // The inline item is emitted before the outer streamItem, which parse emits last.
        inlineItemFlow.emit(streamItem)
        outputLinesMutable.addAll(parser.outputLines)
    }

    @VisibleForTesting
    fun normalizeURI(uri: String): String {
        // A URI not starting with "http" is treated as relative and resolved against basePath.
        return if (!uri.startsWith("http")) {
            // Resolved against the base, which a redirect (or a DAI stream's master) may have moved.
            val baseUri = URI(basePath)
            val baseUriAbsolute = if (baseUri.port != 80 && baseUri.port > 0) {
                URI.create("${baseUri.scheme}://${baseUri.host}:${baseUri.port}${baseUri.path}")
            } else {
                URI.create("${baseUri.scheme}://${baseUri.host}${baseUri.path}")
            }
            baseUriAbsolute.resolve(uri).toString()
        } else {
            var input = uri
            try {
                // Used only as a check: the parsed URI is discarded and the original string is
                // returned when it parses.
                URI.create(input)
            } catch (e: IllegalArgumentException) {
                try {
                    // Percent-encode braces that URI cannot parse
                    input = input.replace("\\{".toRegex(), "%7B")

                    input = input.replace("\\}".toRegex(), "%7D")
                    URI.create(input)
                } catch (e: IllegalArgumentException) {
                    // Propagates to parse, where the generic handler turns it into a failed
                    // result.
                    throw IllegalArgumentException("URI cannot be parsed")
                }
            }
            input
        }
    }

    suspend fun parse(): ParserResultState {

        var success = true
        var reason = ""
        try {
            var inlinePlaylist = true
            // peek reads ahead without consuming source, so the chosen branch still starts at the
            // first line. If neither deciding tag is found, including for an empty manifest,
            // inlinePlaylist stays true.
            val s = source.peek()
            var line: String? = s.readUtf8Line()
            while (line != null) {
                if (line.startsWith("#EXT-X-STREAM-INF") || line.startsWith("#EXT-X-MEDIA:")) {
                    inlinePlaylist = false
                    break
                } else if (line.startsWith("#EXT-X-PLAYLIST-TYPE")) {
                    inlinePlaylist = true
                    break
                }
                line = s.readUtf8Line()
            }
            if (inlinePlaylist) {
                parseInlinePlaylist(source)
            } else {
                while (coroutineContext.isActive) {
                    val line = source.readUtf8Line()
                    if (line == null) {
                        break
                    } else {
                        readLinesMutableFlow.emit(line)
                        // Also matches "#EXT-X-MEDIA-SEQUENCE". parseMedia finds no TYPE there and
                        // copies it through unchanged.
                        if (line.startsWith("#EXT-X-MEDIA")) {
                            parseMedia(line)
                        } else if (line.startsWith("#EXT-X-STREAM-INF")) {
                            // Tested after EXT-X-MEDIA. I-frame lines do not match it and are left
                            // out of outputLines entirely.
                            parseStreamInf(line, source)
                        } else if (line.startsWith("#EXT-X-I-FRAME-STREAM-INF")) {
                            // I-frame stream entries are skipped
                        } else {
                            parseDefault(line)
                        }
                    }
                }
                // Throws if the coroutine was cancelled. The CancellationException is an
                // Exception, so the handler below catches it and the run returns success false.
                coroutineContext.ensureActive()
            }
        } catch (p: ParseException) {
            success = false
            Logger.Forest.e("Parse error in parser ${p.message}")
            reason = p.message ?: "No message"
        } catch (e : Exception) {
            success = false
            Logger.Forest.e("Issue in parser ${e.message}")
            reason = e.message ?: "No message"
        }
        // The original item is emitted whether parsing succeeded or failed.
        inlineItemFlow.emit(streamItem)
        return ParserResultState(success, reason)
    }

    @VisibleForTesting
    fun parseDefault(line: String) {
        appendLine(line)
    }

    @VisibleForTesting
    suspend fun parseGroupID(line: String, manifestType: ManifestType) {
        // Property keys are looked up in lowercase.
        val props: Map<String, String> = M3u8ParserUtils.parseMediaInfLine(line)
        when {
            !props.containsKey("group-id") -> {
                Logger.Forest.d("GROUP-ID property is expected")
                throw ParseException("GROUP-ID property is expected")
            }
            else -> {
                val uri = props["uri"]?.let { normalizeURI(it) } ?: ""
                when {
                    // Subtitle renditions must have a URI, while closed-caption renditions must
                    // not.
                    uri.isEmpty() && manifestType == ManifestType.ManifestTypeSubtitles -> {
                        throw ParseException("EXT-X-MEDIA subtitles missing URI: $line")
                    }
                    uri.isNotEmpty() && manifestType == ManifestType.ManifestTypeCC -> {
                        throw ParseException("EXT-X-MEDIA CC has a URI: $line")
                    }
                    else -> {
                        // Spaces and slashes are stripped, and the name is used only for logging.
                        // A missing NAME throws IllegalArgumentException, which parse reports as a
                        // failure.
                        val name = props["name"]?.replace(" ", "")?.replace("/", "") ?: throw IllegalArgumentException("MediaInf missing name")
                        // Both CC and subtitles are logged as "cc".
                        val subtitle = if (manifestType == ManifestType.ManifestTypeAudio) "audio" else "cc"
                        Logger.Forest.d("Parsing HLS $subtitle with name $name")
                        when(manifestType) {
                            ManifestType.ManifestTypeAudio -> {
                                val ai = HlsAudioStreamItem(uri, props, fastplay = fastplay, fastplayIntervals = fastplaySegmentCount)
                                inlineItemFlow.emit(ai)
                                appendStreamItemMarker(ai)
                            }
                            ManifestType.ManifestTypeCC,
                            ManifestType.ManifestTypeSubtitles -> {
                                val ci = HlsSubtitleStreamItem(uri, manifestType, props, fastplay = fastplay, fastplayIntervals = fastplaySegmentCount)
                                inlineItemFlow.emit(ci)
                                appendStreamItemMarker(ci)
                            }
                            else -> {
                                Logger.Forest.w("unhandled manifest type in parseGroupId")
                            }
                        }
                    }
                }
            }
        }
    }

    @VisibleForTesting
    suspend fun parseMedia(line: String) {
        when {
            // Matched by substring on the whole line, in this order, so SUBTITLES wins if several
            // TYPE values appear.
            line.contains("TYPE=SUBTITLES") -> parseGroupID(line, ManifestType.ManifestTypeSubtitles)
            line.contains("TYPE=CLOSED-CAPTIONS") -> parseGroupID(line, ManifestType.ManifestTypeCC)
            line.contains("TYPE=AUDIO") -> parseGroupID(line, ManifestType.ManifestTypeAudio)
            else -> parseDefault(line)
        }
    }

    @VisibleForTesting
    private suspend fun parseStreamInf(line: String, source: BufferedSource) {
        val props: Map<String, String> = M3u8ParserUtils.parseStreamInfLine(line)
        // The variant URI must be the very next line; a missing line ends parsing with a failure.
        val next = source.readUtf8Line() ?: throw IllegalStateException("Video stream with invalid manifest uri")
        val uri = normalizeURI(next)
        // Emitted only after normalizing succeeds, following the tag line already emitted by
        // parse.
        readLinesMutableFlow.emit(next)
        val vi = HlsVideoStreamItem(uri, props, fastplay = fastplay, fastplayIntervals = fastplaySegmentCount)
        inlineItemFlow.emit(vi)
        appendStreamItemMarker(vi)
    }

    private fun appendStreamItemMarker(item: StreamItem) {
        // Example: uuid "abc" gives "//MANIFEST_STREAM_ITEM=abc", marking where the item's entry
        // was in the master playlist.
        val marker = MANIFEST_STREAM_ITEM_TEMPLATE + item.uuid
        outputLinesMutable.add(marker)
    }

    private fun appendLine(line: String) {
        outputLinesMutable.add(line)
    }

    companion object {
        const val MANIFEST_STREAM_ITEM_TEMPLATE = "//MANIFEST_STREAM_ITEM="
    }
}
