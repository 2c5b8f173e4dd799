/*
 * Turns an HLS media playlist, read line by line from the source, into a list of segments. Tag
 * lines set state that the next URI line uses: the last #EXTINF duration and any byte range are
 * attached to that URI and then cleared. The target duration is stored in segmentDuration while
 * parsing, so it only holds the playlist's value once parse has returned.
 */
package com.briridor.common.internal.hlsparser

import com.briridor.common.manifeststream.SegmentInfoBase
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import okio.BufferedSource

/**
 * Reads the segments of an HLS media playlist: each #EXTINF duration, an optional
 * #EXT-X-BYTERANGE and the segment URI, resolved against [basePath].
 */
class HlsManifestHashPlaylistParser(private val source: BufferedSource, private val basePath: String) {

    /** The playlist's #EXT-X-TARGETDURATION in seconds, or 0 if it has none. */
    var segmentDuration = 0
        private set

    suspend fun parse(): List<SegmentInfoBase> {
        val segments = mutableListOf<SegmentInfoBase>()
        // -1 means no #EXTINF since the last segment; URI lines met while it is -1 are skipped.
        var duration = -1f
        var rangeStart = -1
        var rangeLength = -1
        // Not reset after a segment, so ranges without an offset chain on from the previous one:
        // 1000@500 then 800 give starts 500 and 1500.
        var nextRangeStart = 0
        while (coroutineContext.isActive) {
            val line = source.readUtf8Line()?.trim() ?: break
            when {
                line.startsWith(M3u8Constants.EXT_X_TARGET_DURATION + ":") ->
                    segmentDuration = line.substringAfter(':').trim().toDouble().toInt()
                line.startsWith(M3u8Constants.EXTINF + ":") ->
                    duration = line.substringAfter(':').substringBefore(',').trim().toFloat()
                line.startsWith(M3u8Constants.EXT_X_BYTERANGE + ":") -> {
                    // length[@offset]; without an offset the range follows the previous one.
                    val range = line.substringAfter(':').trim()
                    rangeLength = range.substringBefore('@').toInt()
                    rangeStart = if (range.contains('@')) range.substringAfter('@').toInt() else nextRangeStart
                    nextRangeStart = rangeStart + rangeLength
                }
                line.isEmpty() || line.startsWith(M3u8Constants.COMMENT_PREFIX) -> {}
                duration >= 0 -> {
                    val url = if (line.startsWith("http")) line else ParserUtils.uriFromBaseAndPath(basePath, line)
                    segments.add(SegmentInfoBase(segments.size, url, duration, rangeStart, rangeLength))
                    duration = -1f
                    rangeStart = -1
                    rangeLength = -1
                }
            }
        }
        // If a cancellation ended the loop, this throws, so a partial list is never returned.
        coroutineContext.ensureActive()
        return segments
    }
}
