/*
 * Reads an HLS media playlist line by line from a buffered source, writes a rewritten copy into
 * outputLines, and records map, key and media segment entries on the stream item. parse runs the
 * loop and hands each tag to a process method; processSegmentTag reads further lines itself until
 * the URI line that ends its entry. segmentCount gives each recorded SegmentInfo its index and
 * file-name prefix. ignoredSegmentCount counts map and key entries, so fastplay's limit counts
 * only media segments. Once that limit is reached, later media segments and IV keys are still
 * written out, but with absolute URIs and no new SegmentInfo.
 */
package com.briridor.virtuososdk.internal.impl.hlsparser

import com.briridor.common.internal.hlsparser.M3u8ParserUtils
import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.utility.Logger
import com.briridor.virtuososdk.client.drm.UUIDS
import com.briridor.virtuososdk.internal.impl.manifeststream.DrmEncryptionSegmentInfo
import com.briridor.virtuososdk.internal.impl.manifeststream.SegmentInfo
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.VideoStreamBase
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import okio.BufferedSource

/**
 * The list and both counters are never reset, so a second parse call appends to the earlier output
 * and continues the indices.
 */
internal class PlaylistParser(
    private val data: BufferedSource,
    private val streamItem: StreamItem,
    private val fastplay: Boolean = false,
    private val fastplaySegmentCount: Int = 5,
    _readLinesFlow: MutableSharedFlow<String> = MutableSharedFlow()
) {
    // Every line read from the playlist is emitted here so that the caller can observe it too.
    private val readLinesFlow: MutableSharedFlow<String> = _readLinesFlow

    /**
     * parse sets this once fastplay has recorded fastplaySegmentCount media segments, and parse
     * never clears it; it is public, so a caller can also set it.
     */
    var doNotProcessLines: Boolean = false

    private val lines = mutableListOf<String>()
    /**
     * This is the same list object as lines, so it shows every line added later.
     */
    val outputLines: List<String> = lines
    /**
     * Holds the index for the next SegmentInfo; it is incremented for every map, key and media
     * entry that is recorded.
     */
    private var segmentCount: Int = 0
    /**
     * Map and key entries only. Example: one map, one key and three segments give 5 - 2 = 3 toward
     * the fastplay limit.
     */
    private var ignoredSegmentCount: Int = 0

    suspend fun parse(): ParserResultState {
        return try {
            var nextLine = ""
            // readUtf8Line returns null at end of input; each line is trimmed before use. A blank
            // line reaches the else branch and is kept as an empty line.
            while (currentCoroutineContext().isActive && (data.readUtf8Line()?.also { nextLine = it.trim() } != null)) {
                readLinesFlow.emit(nextLine)
                when {
                    // Returns at once, so anything after ENDLIST is never read or emitted.
                    nextLine.startsWith("#EXT-X-ENDLIST") -> {
                        lines.add(nextLine)
                        return ParserResultState(true, "")
                    }
                    nextLine.startsWith("#EXT-X-MAP") -> processMediaInitializationSection(nextLine)
                    nextLine.startsWith("#EXT-X-TARGETDURATION") -> processSegmentDuration(nextLine)
                    nextLine.startsWith("#EXT-X-KEY") -> {

                        // Only a Widevine KEYFORMAT makes processEncryptionKey return true; AES
                        // keys with an IV return false.
                        if (processEncryptionKey(nextLine)) {
                            streamItem.containsEncryption = true;//has encryption and its not streamAES128
                        }

                    }
                    nextLine.startsWith("#EXT-X-DISCONTINUITY") -> lines.add(nextLine)
                    // A BYTERANGE tag before EXTINF also opens a segment entry; processSegmentTag
                    // reads the rest of it.
                    nextLine.startsWith("#EXTINF") || nextLine.startsWith("#EXT-X-BYTERANGE") -> processSegmentTag(nextLine)
                    nextLine.startsWith("#EXT-X-VERSION") -> processVersionLine(nextLine)
                    else -> {
                        Logger.d("Unused line: $nextLine")
                        lines.add(nextLine)
                    }
                }
                // This runs after the line is processed, so the segment that reaches the count is
                // still recorded. With a limit of 5, the flag turns true right after the fifth
                // media segment.
                if(fastplay && !doNotProcessLines) {
                    doNotProcessLines = (segmentCount - ignoredSegmentCount) >= fastplaySegmentCount
                }
            }
            // If the loop stopped because of cancellation, this throws instead of reporting
            // success.
            currentCoroutineContext().ensureActive()
            ParserResultState(true,"")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A null message becomes the text "null".
            ParserResultState(false, e.message.toString())
        }
    }


    /**
     * Copies the raw tag line out; the caller uses first as the offset and second as the length.
     */
    fun processByteRange(line: String): Pair<Int, Int> {
        lines.add(line)
        return M3u8ParserUtils.parseByteRangeLine(line)
    }

    /**
     * Process an encryption key line
     * NOTE: Widevine keys are recorded as DRM segments and their lines are passed through. In addition,
     * key lines with no IV are just passed through. All others are processed.
     */
    fun processEncryptionKey(line: String): Boolean {
        val attrs = M3u8ParserUtils.parseExtKeyLine(line)
        if (attrs.isNotEmpty()) {

            val keyFormat = attrs["KEYFORMAT"]
            // Matches when KEYFORMAT contains the string form of the Widevine UUID.
            if (keyFormat != null && keyFormat.contains(UUIDS.WIDEVINE_UUID.toString()) )
            {

                // A DRM segment is recorded only until the fastplay limit; the line is written out
                // in both cases.
                if (!fastplay || !doNotProcessLines) {
                    val uri = attrs["URI"] ?: throw IllegalArgumentException("x-key missing uri")

                    // Missing KEYID, KEYFORMAT or KEYFORMATVERSIONS become empty strings.
                    val segment = DrmEncryptionSegmentInfo(segmentCount, uri, attrs["KEYID"] ?: "",
                            attrs["KEYFORMAT"] ?: "", attrs["KEYFORMATVERSIONS"] ?: ""
                    )
                    streamItem.segments.add(segment)

                    // The entry is counted in both counters, so it does not count toward the
                    // fastplay limit.
                    segmentCount++
                    ignoredSegmentCount++
                }

                lines.add(line)

                // indicate drm encryption in the stream
                return true

            }
            else if (attrs.containsKey("IV")) {
                val uri = attrs["URI"] ?: throw IllegalArgumentException("x-key missing uri")
                // A relative URI is resolved against basePath; the prefix check also passes
                // "https" URIs.
                val fullUri = if (uri.startsWith("http")) uri else ParserUtils.uriFromBaseAndPath(streamItem.basePath, uri)
                if (fastplay && doNotProcessLines) {
                    attrs["URI"] = fullUri
                } else {
                    // If a segment with the same full URI is already recorded, it is reused,
                    // keeping its earlier index and adding no entry or count.
                    val segment: SegmentInfo = streamItem.findExactDuplicateSegment(fullUri)
                        ?: SegmentInfo(segmentCount, fullUri, 0F, true).also {
                            streamItem.segments.add(it)
                            segmentCount++
                            ignoredSegmentCount++
                        }
                    // The name comes from the URI as written, with its query removed. Example:
                    // index 3 and "keys/k.bin?t=1" give "3-k.bin".
                    var name = ParserUtils.lastPathComponentNoQuery(uri)
                    name = "${segment.index}-${name}"
                    segment.localFilePath = "/${streamItem.uuid}/${name}"
                    attrs["URI"] = name
                }
                // The line is rebuilt from attrs, so the rewritten URI replaces the original.
                lines.add(M3u8ParserUtils.buildExtKeyLine(attrs))
            } else {
                // The line is passed through unchanged and false is returned.
                Logger.d("Unrecognized X-KEY line, not widevine and no IV: $line")
                lines.add(line)
            }
        } else {
            Logger.d("Non parsable X-KEY line: $line")
            lines.add(line)
        }
        return false
    }

    fun processMediaInitializationSection(line: String) {
        val attrs = M3u8ParserUtils.parseExtXMapLine(line)
        // X-MAP attributes are read with lowercase keys. A missing URI throws, and parse turns
        // that into a failed result.
        var url = attrs["uri"] ?: throw IllegalArgumentException("X-MAP missing URI")
        if (!url.startsWith("http")) {
            url = ParserUtils.uriFromBaseAndPath(streamItem.basePath, url)
        }
        // Both stay -1 when the tag has no BYTERANGE.
        var byteOffset = -1
        var byteLength = -1
        attrs["byterange"]?.also {
            // The ':' prefix gives the value the same form as the whole tag lines that
            // processByteRange passes to this parser.
            val result = M3u8ParserUtils.parseByteRangeLine(":$it")
            byteOffset = result.first
            byteLength = result.second
        }
        // Map segments are recorded even after the fastplay limit, because no doNotProcessLines
        // check is made here.
        val segment = SegmentInfo(segmentCount, url, 0F, isMapSegment = true,
                mediaInitializationByteOffset = byteOffset, mediaInitializationByteLength = byteLength)
        streamItem.segments.add(segment)
        segmentCount++
        ignoredSegmentCount++

        // Now, de-duplicate files with the same name but from unique URLs: each file's own index
        // prefixes its name. Example: index 0 and index 7 both named init.mp4 give "0-init.mp4"
        // and "7-init.mp4".
        val fileName = ParserUtils.lastPathComponentNoQuery(url)
        val uniqueFileName = "${segment.index}-$fileName"
        segment.localFilePath = "/${streamItem.uuid}/$uniqueFileName"

        // The output line points to the local file name instead of the remote URL.
        attrs["uri"] = uniqueFileName

        lines.add(M3u8ParserUtils.buildExtXMapLine(attrs))
    }

    fun processSegmentDuration(line: String) {
        // Without ':' the whole line is kept, so toInt fails and the method throws.
        val segmentDuration = line.substringAfter(":")

        (streamItem as? VideoStreamBase)?.also {
            try {
                it.segmentDuration = segmentDuration.toInt()
            } catch (e: NumberFormatException) {
                Logger.d("Failed to parse duration: ${e.message}")
                throw IllegalArgumentException("EXT-X-TARGETDURATION missing duration value")
            }
        }
        lines.add(line)
    }

    /**
     * Called with the entry's first tag already emitted by parse. Lines read here are emitted but
     * not trimmed, and the first line that is empty or does not start with '#' is taken as the
     * segment URI.
     */
    suspend fun processSegmentTag(line: String) {
        var segDuration = 0F
        var line: String = line

        var encrypted = false
        var byteOffset = -1
        var byteLength = -1
        while (currentCoroutineContext().isActive && line.isNotEmpty() && line.startsWith("#")) {
            if (line.startsWith("#EXTINF")) {
                segDuration = M3u8ParserUtils.parseExtInfDuration(line)
                lines.add(line)
            } else if (line.startsWith("#EXT-X-KEY")) {
                // processEncryptionKey writes its own output line, so none is added here.
                val isEncrypted = processEncryptionKey(line)
                encrypted = encrypted || isEncrypted
            } else if (line.startsWith("#EXT-X-BITRATE")) {
                lines.add(line)
            } else if (line.startsWith("#EXT-X-BYTERANGE")) {
                processByteRange(line).also {
                    byteOffset = it.first
                    byteLength = it.second
                }
            } else {
                lines.add(line)
            }

            // End of input inside an entry throws, so parse reports failure.
            line = data.readUtf8Line() ?: throw IllegalStateException("Failed to parse playlist entry")
            readLinesFlow.emit(line)
        }

        // Stops a cancelled read from treating the last tag line as the URI.
        currentCoroutineContext().ensureActive()
        // A missing EXTINF or a zero duration fails the parse; BYTERANGE followed straight by a
        // URI, with no EXTINF, throws.
        if (segDuration != 0F) {
            val filename = if (line.startsWith("http")) line else ParserUtils.uriFromBaseAndPath(streamItem.basePath, line)


            if (fastplay && doNotProcessLines) {
                // In fastplay we no longer want to store and download files.
                lines.add(filename)
            } else {

                // Offset and length stay -1 without BYTERANGE. Only segmentCount grows, so this
                // entry counts toward the fastplay limit.
                val segment = SegmentInfo(segmentCount, filename, segDuration, false, streamItem is VideoStreamBase,
                        false, streamItem.localFileHint, byteOffset, byteLength)
                val fileName = ParserUtils.lastPathComponentNoQuery(filename)

                // Now, de-duplicate files with the same name but from unique URLs
                val uniqueFileName = "${segment.index}-$fileName"

                segment.localFilePath = "/${streamItem.uuid}/$uniqueFileName"
                streamItem.segments.add(segment)

                // Example: index 12 and "seg.ts?x" give "12-seg.ts" in the output.
                lines.add(uniqueFileName)
                segmentCount++
            }

        } else {
            throw IllegalArgumentException("EXTINF missing duration")
        }
        // True only if a Widevine key appeared inside this entry.
        if (encrypted) {
            streamItem.containsEncryption = true
        }
    }

    fun processVersionLine(line: String) {
        // Only checks that the value is an integer; the number is discarded and the line is passed
        // through.
        val segmentDuration = line.substringAfter(":")

        try {
            segmentDuration.toInt()
        } catch (e: NumberFormatException) {
            Logger.d("Failed to parse duration: ${e.message}")
            throw IllegalArgumentException("EXT-X-VERSION missing value")
        }

        lines.add(line)
    }
}
