/*
 * Downloads a streaming manifest over HTTP and passes its body to an HLS or DASH hash parser,
 * picked from the first line, then keeps that parser's segment list and segment duration. The
 * companion's openConnection opens the request, follows one redirect, and packs the result into a
 * ParserConnection that has a buffered body only for status 200 or 201. segments and
 * segmentDuration stay an empty list and zero until parseManifestForFirstVideoSegments succeeds,
 * and each successful call replaces both.
 */
package com.briridor.common.manifestparsing

import android.net.TrafficStats
import com.briridor.common.internal.dashparser.DashManifestHashParser
import com.briridor.common.internal.exceptions.ParseException
import com.briridor.common.internal.hlsparser.HlsManifestHashParser
import com.briridor.common.manifeststream.SegmentInfoBase
import com.briridor.common.utility.CommonUtil
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import okio.BufferedSource
import okio.buffer
import okio.source

class ManifestHashParser {
    private var _segments : List<SegmentInfoBase> =
        emptyList()
    val segments get() = _segments
    private var _segmentDuration = 0
    val segmentDuration get() = _segmentDuration

    companion object {
        @Throws(IOException::class)
        fun openConnection(url: URL, method: String? = null): ParserConnection {
            // Tags this thread's network traffic with a fixed stats tag before any request is
            // made.
            TrafficStats.setThreadStatsTag(-301989888)
            var httpURLConnection : HttpURLConnection = CommonUtil.Parser.getConnection(url)
            method?.let { httpURLConnection.requestMethod = it }
            // Reading responseCode sends the request, so the method has to be set before this
            // line.
            var status = httpURLConnection.responseCode

            // Only one hop is followed, and only for 301 or 302; other redirect codes end up with
            // no body.
            if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP) {
                httpURLConnection = CommonUtil.Parser.followHttpsRedirects(httpURLConnection, null)
                status = httpURLConnection.responseCode
            }
            var resolvedURL: URL? = null
            // Any other status gives a null source, so callers must check responseCode before
            // reading.
            val inputStream : BufferedSource? =  if (status == HttpURLConnection.HTTP_OK ||
                status == HttpURLConnection.HTTP_CREATED) {
                // The connection's own URL, which may differ from the requested one after a
                // redirect, is returned as connectedURL.
                val url = httpURLConnection.url
                val inputStream = httpURLConnection.inputStream
                // get any redirected url
                resolvedURL = url
                inputStream.source().buffer()
            } else {
                null
            }

            return ParserConnection(
                status,
                inputStream,
                httpURLConnection,
                0,
                resolvedURL
            )
        }
    }

    @Throws(IOException::class, IllegalArgumentException::class, ParseException::class)
    suspend fun parseManifestForFirstVideoSegments(manifestUrl: String)
    {
        try {
            val connection = URL(manifestUrl)
            val parserConnection = openConnection(connection)
            // A 201 is rejected here, even though openConnection gives it a body.
            if (parserConnection.responseCode != HttpURLConnection.HTTP_OK) {
                parserConnection.source?.close()
                parserConnection.httpConnection?.disconnect()
                throw IOException("Could not open url: $manifestUrl")
            }
            // use closes the source after parsing and also when a parser throws.
            parserConnection.source?.use { source ->
                val line = source.peek().readUtf8Line() ?: throw IOException()
                // The HLS check comes first, so only a first line without the #EXTM3U tag is
                // tested for an XML declaration.
                if (line.startsWith("#EXTM3U")) {
                    val parser =
                        HlsManifestHashParser(
                            source, manifestUrl)
                    _segments = parser.parse()
                    _segmentDuration = parser.segmentDuration
                } else if (line.contains("<?xml")) {
                    val parser = DashManifestHashParser(source, manifestUrl)
                    _segments = parser.parse()
                    _segmentDuration = parser.segmentDuration
                } else {
                    throw IllegalArgumentException("Unrecognised manifest format")
                }
            } ?: throw IOException("Could not read source from manifest")
        } catch (e: MalformedURLException) {
            throw IOException("Malformed URI: $manifestUrl")
        }
    }
}
