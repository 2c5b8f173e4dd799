package com.briridor.common.internal.hlsparser

import com.briridor.common.manifestparsing.ManifestHashParser
import com.briridor.common.manifeststream.SegmentInfoBase
import com.briridor.common.utility.Logger
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlin.coroutines.coroutineContext
import kotlin.io.use
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import okio.BufferedSource

/**
 * Parser for an HLS manifest for use in hash calculation. This class will process through
 * the manifest and attempt to find segments that are specified in the manifest to calculate
 * the hash from. In most cases, the parsing will be focused on one sub manifest containing
 * the segments that will be used to create the hash. If there is a master manifest that
 * contains other sub manifests, the parser uses the first stream listed.
 */
class HlsManifestHashParser(private val data: BufferedSource, private val sourceUrl: String) {
    //Used to strip out last part of the path as the manifest urls that have parameters
    private val baseURL = ParserUtils.removeLastPathComponent(sourceUrl)
    //Segment duration of the parsed playlist
    private var fragmentDuration = 0

    /**
     * Stays 0 until parse() has run.
     */
    val segmentDuration:Int
        get() {
            return fragmentDuration
        }

    /**
     * Scans the manifest to decide whether it is a media playlist or a master manifest
     * and collects the segments used for the hash.
     *
     * @return set of segment info objects for the manifest
     */
    suspend fun parse(): List<SegmentInfoBase> {

        try {
            // If neither tag appears before the end, the manifest is treated as a media playlist.
            var isPlaylist = true

            var line: String?
            val source = data
            var continueScanning = true
            // peek() scans ahead without consuming, so the chosen parser still reads the manifest
            // from its first line.
            val buffer = source.peek()
            while (continueScanning) {
                line = buffer.readUtf8Line()
                if (line == null) break
                // The colon keeps #EXT-X-MEDIA-SEQUENCE, which media playlists carry, from marking
                // the manifest as a master.
                if (line.startsWith("#EXT-X-STREAM-INF") || line.startsWith("#EXT-X-MEDIA:")) {
                    isPlaylist = false
                    continueScanning = false
                } else if (line.startsWith("#EXT-X-PLAYLIST-TYPE")) {
                    isPlaylist = true
                    continueScanning = false
                }
            }

            val result: List<SegmentInfoBase> =
                if (isPlaylist) {
                    parsePlaylist(source)
                } else {
                    var segmentResult = listOf<SegmentInfoBase>()
                    var continuing = true
                    // Only the first #EXT-X-STREAM-INF variant is followed. Cancellation or
                    // running out of lines leaves the result empty.
                    while (coroutineContext.isActive && continuing) {
                        line = source.readUtf8Line()
                        if (line == null) break
                        if (line.startsWith("#EXT-X-STREAM-INF")) {
                            segmentResult = parseMultiStream(line, source)
                            continuing = false
                        }
                    }

                    segmentResult
                }
            // A nested master parse keeps its duration in the nested parser, so it is taken from
            // the first segment instead, truncated: 6.006 gives 6.
            if (fragmentDuration == 0 && result.isNotEmpty()) {
                fragmentDuration = result[0].duration.toInt()
            }
            return result
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.d("Issue in manifest hash parser " + e.message)
            // Every failure reaches the caller as IllegalArgumentException carrying the original
            // message.
            throw IllegalArgumentException("Issue in manifest parser " + e.message, e)
        }
    }

    /**
     * Parse playlist uses the [HlsManifestHashPlaylistParser] to process manifest information
     */
    private suspend fun parsePlaylist(source: BufferedSource, basePath: String = baseURL): List<SegmentInfoBase> {
        val parser = HlsManifestHashPlaylistParser(source, basePath)
        val result = parser.parse()
        fragmentDuration = parser.segmentDuration
        return result
    }

    /**
     * When there are multiple sub manifest entries, instead of processing them all, the
     * sub manifest of the given stream line is used.
     */
    private suspend fun parseMultiStream(line: String, source: BufferedSource): List<SegmentInfoBase> {
        Logger.d("Calculating hash using manifest line: $line")
        //#EXT-X-STREAM-INF line should always be followed by uri line
        // so grab the next line and process it as the manifest
        val uri = normalizeURI(source.readUtf8Line() ?: throw IllegalStateException("Video stream with invalid manifest uri"))
        val url = URL(uri)
        val conn = ManifestHashParser.openConnection(url)
        // Any status other than 200 fails the whole parse, and redirects are not retried here.
        if (conn.responseCode != HttpURLConnection.HTTP_OK) {
            conn.source?.close()
            conn.httpConnection?.disconnect()
            throw IOException("Could not open url: $uri")
        }
        //Use the redirected location as base path if the connection was redirected
        val basePath = conn.connectedURL?.let {
            // Relative segment paths in the sub manifest must resolve against the final redirected
            // host, not the requested one.
            if (uri != it.toString())
                ParserUtils.removeLastPathComponent(it.toString())
            else
                ParserUtils.removeLastPathComponent(uri)
        } ?: ParserUtils.removeLastPathComponent(uri)

        val result = conn.source?.use { buffer ->
            var isPlaylist = true
            var continueScanning = true
            val peeked = buffer.peek()
            while (continueScanning) {
                val ln = peeked.readUtf8Line()
                if (ln == null) break
                if (ln.startsWith("#EXT-X-STREAM-INF") || ln.startsWith("#EXT-X-MEDIA:")) {
                    isPlaylist = false
                    continueScanning = false
                } else if (ln.startsWith("#EXT-X-PLAYLIST-TYPE")) {
                    isPlaylist = true
                    continueScanning = false
                }
            }

            if (isPlaylist) {
                parsePlaylist(buffer, basePath)
            } else {
                //The sub manifest is itself a master manifest, so process it as such.
                processSecondaryManifest(buffer, conn.connectedURL?.toString() ?: uri)
            }
        } ?: throw IOException("Failed to get source from submanifest")
        return result
    }

    private suspend fun processSecondaryManifest(bufferedSource: BufferedSource, sourceUrl: String): List<SegmentInfoBase> {
        return coroutineScope {
            HlsManifestHashParser(bufferedSource, sourceUrl).parse()
        }
    }

    /*
    * Attempts to normalize a URL to an absolute path.  For relative paths (Don't start with 'http') the
    * given URL is compared relative the path for the manifest and normalized.
    *
    * Unescaped {} in urls are escaped to %7B and %7D respectively
    */
    fun normalizeURI(uri: String): String {

        var normalized = uri
        // Also matches "https".
        if (!uri.startsWith("http")) {
            // An empty uri throws here. Paths without a leading '/' resolve against the full
            // manifest URL, whose last segment resolve() drops.
            val sourcePath = if (uri[0] != '/') sourceUrl else baseURL
            val u = URI(sourcePath)
            val mutualPath = if (u.port == 80 || u.port <= 0) {
                u.scheme + "://" + u.host + u.path
            } else {
                u.scheme + "://" + u.host + ":" + u.port + u.path
            }
            normalized = URI.create(mutualPath).resolve(uri).toString()
        } else {
            try {
                URI.create(normalized)
            } catch (e: IllegalArgumentException) {
                try {
                    //some urls are not properly escaped, so we
                    // just correct them here as best we can.
                    normalized = normalized.replace("\\{".toRegex(), "%7B")
                    normalized = normalized.replace("\\}".toRegex(), "%7D")
                    URI.create(normalized)
                } catch (ex: IllegalArgumentException) {
                    throw IllegalArgumentException("URI cannot be parsed")
                }

            }
        }
        return normalized
    }

}
