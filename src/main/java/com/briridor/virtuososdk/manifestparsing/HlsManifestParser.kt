/*
 * Downloads an HLS master playlist, turns it into a main stream item with variant and rendition
 * sub-items, and lets the track selector choose which of them to fetch. It then downloads and
 * parses each chosen playlist and stitches the master's generated lines together with each item's
 * lines into one output manifest for the observer. processHLSAssetFromManifest drives the whole
 * path: it opens the top connection (after resolving an HTML-wrapped URL and possibly a JSON DAI
 * answer), then runs processTopLevelManifest, processSubManifest for each selected item, and
 * processGeneratedManifest. mainManifestItem, subManifests, currentManifestURL and daiDocument
 * carry state between these steps, so one instance serves one parse. IO and parse exceptions are
 * turned into an HlsParseResult rather than thrown to the caller.
 */
package com.briridor.virtuososdk.manifestparsing

import android.net.TrafficStats
import android.text.TextUtils
import com.briridor.common.data.events.errorcategories.ManifestParserErrorCategory
import com.briridor.common.internal.hlsparser.ParserUtils
import com.briridor.common.manifestparsing.ParserConnection
import com.briridor.common.utility.CommonUtil
import com.briridor.common.utility.EventCodingUtils
import com.briridor.common.utility.Logger
import com.briridor.virtuososdk.ads.googledai.DAIProcessor
import com.briridor.virtuososdk.ads.googledai.VirtuosoDAI
import com.briridor.virtuososdk.internal.impl.hlsparser.HLSStreamParser
import com.briridor.virtuososdk.internal.impl.hlsparser.PlaylistParser
import com.briridor.virtuososdk.internal.impl.manifeststream.HlsInlineVideoStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.HlsVideoStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestType
import com.briridor.virtuososdk.internal.impl.manifeststream.MasterManifestStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import okio.BufferedSource
import okio.buffer
import okio.source
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Scanner

/**
 * Parses one asset's HLS manifests and reports progress through the observer; subclasses can
 * override manifestPopulateComplete to act just before the final output is delivered.
 */
open class HlsManifestParser(
    val originalManifestURL : URL,
    val assetUuid : String,
    val trackSelector: HLSTrackSelector,
    val observer : HLSParserObserver,
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    /**
     * Root item for the master URL; openManifestConnection moves its basePath on a redirect, and
     * processTopLevelManifest fills its subManifests list.
     */
    val mainManifestItem = MasterManifestStreamItem(originalManifestURL.toString(), assetUuid,
        trackSelector.fastPlay, trackSelector.fastplaySegmentCount)
    /**
     * Working list of the main item's sub-items; the track selector marks entries in it, and their
     * order after sorting sets the download sequence.
     */
    val subManifests : MutableList<StreamItem> = mutableListOf()
    /**
     * Starts as the original URL and is replaced first by the resolved page URL and then by any
     * redirect target; error reports and the DAI fallback request use it.
     */
    var currentManifestURL = originalManifestURL
    /**
     * Set by resolveDaiConnection when a DAI JSON answer is parsed; it is handed to the observer
     * only after a successful parse.
     */
    var daiDocument : VirtuosoDAI? = null

    /**
     * Sorts by ManifestType declaration order, ascending, so types declared earlier are downloaded
     * first; ordinals are small and non-negative, so subtracting them cannot overflow.
     */
    private val comparator: Comparator<StreamItem> =
        Comparator { si1, si2 -> si1.manifestType.ordinal - si2.manifestType.ordinal }


    /**
     * Called when manifest parsing is complete
     */
    open fun manifestPopulateComplete() {
        //do nothing by default
    }

    /**
     * Blocks the calling thread until the whole parse has run on ioDispatcher, and always returns
     * a result: success, a mapped error, or the invalid-state fallback.
     */
    fun processHLSAssetFromManifest(): HlsParseResult {
        var finalResult : HlsParseResult? = null

        runBlocking(ioDispatcher) {
            try {
                // Tags this thread's sockets for TrafficStats accounting before the first request
                // is opened.
                TrafficStats.setThreadStatsTag(-301989888)
                val connection = openManifestConnection()
                // The returned master lines still hold marker lines, which
                // processGeneratedManifest replaces at the end.
                val generatedManifestLines = processTopLevelManifest(connection)
                launch {
                }
                // A master that yields no variants or renditions ends the parse with an error
                // against the original URL.
                if (subManifests.isEmpty()) {
                    finalResult = HlsParseResult(
                        EventCodingUtils.createManifestParserErrorCategoryFromCode(
                            6,
                            trackSelector.fastPlay,
                            originalManifestURL.toString(),
                            0,
                            null,
                            "HlsManifestParser",
                            73
                        ),
                        originalManifestURL.toString()
                    )
                    return@runBlocking
                }

                // a leading inline item is used as it is, without track selection
                if (subManifests[0] is HlsInlineVideoStreamItem) {
                    // An inline item already has its segments parsed with the master, so it is
                    // handed over directly with an empty line list and is not fetched again.
                    if (subManifests[0].segments.size > 0)
                        observer.populateManifestForDownload(subManifests[0], listOf())
                    else {
                        finalResult = HlsParseResult(
                            EventCodingUtils.createManifestParserErrorCategoryFromCode(
                                6,
                                trackSelector.fastPlay,
                                subManifests[0].sourceUrl,
                                0,
                                null,
                                "HlsManifestParser",
                                92
                            ),
                            subManifests[0].sourceUrl
                        )
                        return@runBlocking
                    }
                }
                else {
                    // always let the selector choose the tracks
                    trackSelector.selectTracks(subManifests)
                    // The preview gets every item whose type is not ManifestTypeBitrate, after
                    // selection has marked them.
                    observer.selectedSupportStreamsPreview(
                        subManifests.filter { it.manifestType != ManifestType.ManifestTypeBitrate })

                    // Only items the selector marked as cached are downloaded, in comparator
                    // order.
                    val filtered = subManifests.filter { it.cached }
                    var counter = 0
                    for (si in filtered.sortedWith(comparator)) {
                        // The counter also counts items skipped below, so the empty check after
                        // the loop fires only when nothing was marked cached; for example, three
                        // cached items that are all duplicates give a count of 3 and no error.
                        counter++
                        if (((si is HlsVideoStreamItem) && (si).duplicate) || si.sourceUrl.isEmpty()
                        ) {
                            // Duplicate video items and items without a URL are skipped.
                            continue
                        }
                        // Downloads and parses the item, filling its segments and sending its
                        // lines to the observer.
                        processSubManifest(si)
                        // a sub manifest without segments ends the parse with an error
                        if (si.segments.size == 0) {
                            finalResult = HlsParseResult(
                                EventCodingUtils.createManifestParserErrorCategoryFromCode(
                                    6,
                                    trackSelector.fastPlay,
                                    si.sourceUrl,
                                    0,
                                    null,
                                    "HlsManifestParser",
                                    136
                                ),
                                si.sourceUrl
                            )
                            return@runBlocking
                        }
                    }
                    if (counter == 0) {
                        finalResult = HlsParseResult(
                            EventCodingUtils.createManifestParserErrorCategoryFromCode(
                                6,
                                trackSelector.fastPlay,
                                originalManifestURL.toString(),
                                0,
                                null,
                                "HlsManifestParser",
                                153
                            ),
                            originalManifestURL.toString()
                        )
                        return@runBlocking
                    }
                }
                // Built only after every selected item has its manifestLines filled, because the
                // marker substitution reads them.
                val items = processGeneratedManifest(generatedManifestLines, subManifests)
                // Order matters for listeners: the DAI document comes first, then the subclass
                // hook, then the final manifest.
                daiDocument?.let { observer.onDAIDocument(it) }
                manifestPopulateComplete()
                observer.finalOutputManifest(items)
                finalResult = HlsParseResult(null, originalManifestURL.toString())
                // A success result carries a null category, the message "Success" and the code 0.
                finalResult?.setError("Success", 0)
            }
            catch (e : ManifestIOException) {
                // Keeps the failing URL and source location that the exception carries, rather
                // than the original URL.
                finalResult = HlsParseResult(
                    EventCodingUtils.createNetworkManifestParserErrorCategory(
                        e,
                        trackSelector.fastPlay,
                        e.url,
                        e.sourceFile ?: "HlsManifestParser",
                        e.sourceLine
                    ), e.url
                )
            }
            catch (e: IOException) {
                Logger.Forest.d("IOException in manifest parsing: ${e.message}")
                // Other IO failures are reported against the original manifest URL with no source
                // location.
                finalResult = HlsParseResult(
                    EventCodingUtils.createNetworkManifestParserErrorCategory(
                        e,
                        trackSelector.fastPlay,
                        originalManifestURL.toString(),
                        null,
                        null
                    ), originalManifestURL.toString()
                )
            }
            catch (e: HLSParseException) {
                Logger.Forest.d("Parse exception in manifest parsing: ${e.message}")
                val category = EventCodingUtils.createManifestParserErrorCategoryFromCode(
                    e.errorCode,
                    trackSelector.fastPlay,
                    e.url,
                    e.subErrorCode,
                    e.subErrorMessage,
                    e.sourceFile ?: "HlsManifestParser",
                    e.sourceLine
                )
                // The error code, sub code and sub message of the parse exception become the
                // category, and its message is reused in the result.
                finalResult = HlsParseResult(category, e.errorCode, category.eventError.errorMessage, e.url)
            }
        }

        // Used when the blocking section ended without recording any result, reported as an
        // invalid-state error.
        return finalResult ?: HlsParseResult(
            EventCodingUtils.createManifestParserErrorCategoryFromCode(
                8,
                trackSelector.fastPlay,
                originalManifestURL.toString(),
                null,
                "Completed with invalid state",
                "HlsManifestParser",
                215
            ),
            originalManifestURL.toString()
        )
    }

    // processTopLevelManifest processes the main manifest collecting the primary level manifest data
    // and all referenced  sub manifests.
    suspend fun processTopLevelManifest(connection : ParserConnection) : List<String> = coroutineScope {
        // Stays empty when the connection has no source; subManifests then gets nothing new, and
        // the caller reports its empty-list error.
        var generatedManifestLines : MutableList<String> = mutableListOf()
        connection.source?.let {
            // The master parser hands each variant and rendition it reads (or the inline playlist)
            // to its flow; they are the main item's sub-manifests.
            val streamParser = HLSStreamParser(it, mainManifestItem, trackSelector.fastPlay, trackSelector.fastplaySegmentCount)
            // UNDISPATCHED runs the collector at once, up to its first suspension inside collect,
            // so it is subscribed before parse() begins producing items.
            val collector = launch(start = CoroutineStart.UNDISPATCHED) {
                // The main item itself can come through the flow; the identity check keeps it out
                // of its own sub list.
                streamParser.streamItemFlow.collect { item -> if (item !== mainManifestItem) mainManifestItem.subManifests.add(item) }
            }
            val result = streamParser.parse()
            // coroutineScope waits for its children, so the collector is cancelled and then
            // joined; this stops collection before the list is read and keeps a flow that never
            // completes from holding the scope open.
            collector.cancel()
            collector.join()
            if (!result.success) {
                // A failed master parse is reported against the main item's URL.
                throw HLSParseException(5, result.errorMessage, 0, mainManifestItem.sourceUrl, mainManifestItem.sourceUrl, 246)
            }
            // Copied so that later changes to the parser's list cannot alter the lines returned
            // here.
            generatedManifestLines = streamParser.outputLines.toMutableList()
        }
        subManifests.addAll(mainManifestItem.subManifests)
        generatedManifestLines
    }

    /**
     * Fetches one sub playlist and parses it into the item; the observer receives the item with
     * its output lines.
     */
    private suspend fun processSubManifest(si : StreamItem) {
        try {
            val conn = openConnection(URL(si.sourceUrl))


            // Before throwing on a non-200 status, the stream and connection are released; a
            // positive server error code gives a parse error, otherwise an IO error.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                conn.source?.close()
                conn.httpConnection?.disconnect()
                if (conn.errorCode > 0) {
                    throw HLSParseException(conn.errorCode, "HTTP error", conn.responseCode, "", si.sourceUrl, 288)
                } else {
                    throw ManifestIOException("Could not open url", si.sourceUrl, 290)
                }
            }

            // After a redirect, relative segment URIs must resolve against the final location, so
            // the item's basePath becomes the final URL without its last path component.
            conn.connectedURL?.let { url ->
                val stringUrl = url.toString()
                if (si.sourceUrl != stringUrl) {
                    // Set the new base path
                    si.basePath = ParserUtils.removeLastPathComponent(stringUrl)
                }
            }

            val source = conn.source
                ?: throw ManifestIOException("Manifest not available from http connection",
                    conn.connectedURL?.toString(), 334)

            // use closes the source once parsing finishes or throws.
            source.use { it ->

                var isMediaPlaylist = true
                // peek reads ahead without consuming, so the chosen parser still starts from the
                // first line of the playlist.
                val peek = it.peek()
                var line = ""
                // Scanning stops at the first deciding tag; if neither kind of tag appears, the
                // playlist is treated as a media playlist.
                lineloop@ while ((peek.readUtf8Line()).also { l ->
                        line = l ?: ""
                    } != null) {
                    // a stream-inf or media tag marks a master playlist, a playlist type tag a media playlist
                    if (line.startsWith("#EXT-X-STREAM-INF") || line.startsWith("#EXT-X-MEDIA:")) {
                        isMediaPlaylist = false
                        break@lineloop
                    } else if (line.startsWith("#EXT-X-PLAYLIST-TYPE")) {
                        isMediaPlaylist = true
                        break@lineloop
                    }
                }

                val lines = if (isMediaPlaylist)
                    // Both branches end up in PlaylistParser, since processSecondaryManifest only
                    // wraps parsePlaylist in its own coroutine scope.
                    parsePlaylist(si, it)
                else
                    processSecondaryManifest(si, it)
                observer.populateManifestForDownload(si, lines)
            }
        } catch (e: MalformedURLException) {
            // Raised when URL(si.sourceUrl) cannot be built; the item's manifest lines are joined
            // into the message for context.
            throw HLSParseException(
                7,
                "EXT-X-MEDIA malformed URI: " + si.manifestLines.joinToString(","),
                0,
                e.message ?: "",
                si.sourceUrl,
                294
            )
        }
    }

    /**
     * Parses the playlist into si with the fast-play settings and returns the rewritten lines; a
     * failed parse becomes an HLSParseException naming the item's URL.
     */
    private suspend fun parsePlaylist(
        si: StreamItem,
        source: BufferedSource): List<String> {
        val parser = PlaylistParser(source, si, trackSelector.fastPlay, trackSelector.fastplaySegmentCount)
        val result = parser.parse()
        if (!result.success) {
            throw HLSParseException(5, result.errorMessage, 0, si.sourceUrl, si.sourceUrl, 348)
        }
        return parser.outputLines
    }

    private suspend fun processSecondaryManifest(si: StreamItem, source: BufferedSource): List<String> = coroutineScope {
        parsePlaylist(si, source)
    }

    // Replace each stream item marker line with the manifest lines of that stream item
    private fun processGeneratedManifest(manifestLines: List<String>, streamItems: List<StreamItem>) : List<String> {
        val items = mutableListOf<String>()
        for (line in manifestLines) {
            if (line.startsWith("//MANIFEST_STREAM_ITEM=")) {
                // The uuid is everything after the marker prefix on that line.
                val uuid = line.substring("//MANIFEST_STREAM_ITEM=".length)
                streamItems.firstOrNull { it.uuid == uuid }?.let {
                    items.addAll(it.manifestLines)
                }
            }
            else {
                items.add(line)
            }
        }
        return items
    }

    private fun openManifestConnection() : ParserConnection {
        // An HTML-wrapped URL is swapped for the stream URL embedded in the page before any
        // manifest request is made.
        currentManifestURL = resolveUplynkUrl(originalManifestURL)
        var conn = openConnection(currentManifestURL)
        if (conn.responseCode != HttpURLConnection.HTTP_OK) {
            conn.source?.close()
            conn.httpConnection?.disconnect()
            if (conn.errorCode > 0) {
                // A 405 after a recognised server error is retried as a POST; only a 201 answer to
                // that POST goes on to the DAI check.
                if (conn.responseCode == HttpURLConnection.HTTP_BAD_METHOD) {
                    // on a bad method, try again using a post instead
                    conn = openConnection(currentManifestURL, "POST")
                    if (conn.responseCode == HttpURLConnection.HTTP_CREATED) {
                        conn = resolveDaiConnection(conn)
                    } else if (conn.errorCode > 0) {
                        // A failed POST is reported the same way as a failed GET: a server error
                        // code gives a parse error, otherwise an IO error with the status code.
                        throw HLSParseException(
                            conn.errorCode,
                            "HTTP error",
                            conn.responseCode,
                            "",
                            currentManifestURL.toString(),
                            466
                        )
                    } else {
                        throw ManifestIOException(
                            "Cannot parse url, request failed with code " + conn.responseCode,
                            currentManifestURL.toString(),
                            473
                        )
                    }

                } else {
                    throw HLSParseException(
                        conn.errorCode,
                        "HTTP error",
                        conn.responseCode,
                        "",
                        currentManifestURL.toString(),
                        479
                    )
                }
            } else {
                throw ManifestIOException(
                    "Cannot parse url, request failed with code " + conn.responseCode,
                    currentManifestURL.toString(),
                    489
                )
            }
        }

        val connectedUrl = conn.connectedURL
        if (null != connectedUrl) {
            // On a redirect, both the current URL and the main item's basePath follow the final
            // location, so the master's relative URIs resolve there.
            if (currentManifestURL.toString() != connectedUrl.toString()) {
                // swap the bases urls as we got redirected
                currentManifestURL = connectedUrl
                mainManifestItem.basePath = ParserUtils.removeLastPathComponent(connectedUrl.toString())
            }
        }
        return conn
    }

    /**
     * Returns either the given connection unchanged or a new connection to the master URL named in
     * a DAI JSON answer.
     */
    private fun resolveDaiConnection(conn : ParserConnection) : ParserConnection {
        try {
            val responseBody: BufferedSource = conn.source?.peek()
                ?: throw ManifestIOException("Source missing from connection for peek", conn.connectedURL.toString(), 518)

            // check to see if we got google DAI stream json
            if (!responseBody.readUtf8(4).startsWith("{")) {
                return conn
            }
            // On the JSON path the POST body is consumed and closed by use, and the value of the
            // block is the new connection opened to the document's master manifest URL.
            return conn.source.use { source ->
                val processor = DAIProcessor()
                // Parse the Google DAI document
                val doc = processor.parseDAIStream(source, currentManifestURL.toString())
                // Stored before the null check, so a failed parse leaves daiDocument null.
                daiDocument = doc
                if (doc == null) {
                    throw HLSParseException(
                        5, "Invalid DAI Ad document", 0, "",
                        currentManifestURL.toString(), 554)
                }
                val connectUrl = doc.masterManifestUrl
                if (!TextUtils.isEmpty(connectUrl)) {
                    // Any status other than 200 on the DAI master URL ends the parse; a server
                    // error code here is reported with the fixed code 3.
                    openConnection(URL(connectUrl)).also { newConn ->
                        if (newConn.responseCode != HttpURLConnection.HTTP_OK) {
                            if (newConn.errorCode > 0) {
                                throw HLSParseException(
                                    3,
                                    "HTTP error",
                                    newConn.responseCode,
                                    "",
                                    newConn.connectedURL.toString(),
                                    504
                                )
                            } else {
                                throw ManifestIOException(
                                    "Could not open url, request failed with code " + newConn.responseCode,
                                    newConn.connectedURL.toString(),
                                    476
                                )
                            }
                        }
                    }
                } else {
                    throw HLSParseException(
                        5,
                        "DAI Ad definitions do not have a valid master manifest url",
                        0,
                        "",
                        currentManifestURL.toString(),
                        532
                    )
                }
            }
        } catch (e: IOException) {
            // release the failed connection and fall back to a plain request
            try {
                // Closing errors are ignored because the connection is discarded either way.
                conn.source?.close()
                conn.httpConnection?.disconnect()
            } catch (ignored: IOException) {
            }
            // Falls back to a plain GET of the current URL; its status is not checked here and is
            // returned as it is.
            return openConnection(currentManifestURL)
        }
    }

    /**
     * Check to see if this is an uplynk url. If it is and the file is a html page then we extract out the embedded main url to use instead.
     */
    @Throws(IOException::class)
    private fun resolveUplynkUrl(url : URL): URL {
        // Only hosts containing the checked domain, with "html" in the file part, are fetched and
        // scanned; every other URL is returned unchanged.
        val host = url.host
        if (host.contains("uplynk.com")) {
            val file = url.file
            if (file.contains("html")) {
                try {
                    val conn = openConnection(url)
                    // A page with no readable body is reported as a configuration error that
                    // includes the HTTP status.
                    val source = conn.source
                        ?: throw HLSParseException(16, "Uplynk configuration issue", ManifestParserErrorCategory.ConfigurationErrorCode.UPLYNK_DOWNLOAD_ERROR.value, "Failed to connect to uplynk URL: " + conn.responseCode, url.toString(), 557)
                    return source.use { bs ->
                        val url1 = StringBuffer()
                        var line = ""
                        // All lines are joined with no separator, so the embedded value must fit
                        // on one line of the page.
                        while (bs.readUtf8Line().also { line = it.orEmpty() } != null) {
                            url1.append(line)
                        }
                        val s = Scanner(url1.toString())
                        s.useDelimiter("var main_url = '")
                        s.next()
                        s.useDelimiter("'")
                        s.next()
                        val resolved = s.next()
                        URL(resolved)
                    }
                } catch (ex: MalformedURLException) {
                    throw HLSParseException(16, "Uplynk configuration issue", ManifestParserErrorCategory.ConfigurationErrorCode.UPLYNK_MANIFEST_INVALID.value, "Failed to parse URL from uplynk", url.toString(), 566)
                } catch (ex: NoSuchElementException) {
                    throw HLSParseException(16, "Uplynk configuration issue", ManifestParserErrorCategory.ConfigurationErrorCode.UPLYNK_MANIFEST_INVALID.value, "Failed to parse URL from uplynk", url.toString(), 566)
                }
            }
        }
        return url
    }

    // Opens and validates the connection
    private fun openConnection(url: URL, method:String? = null):ParserConnection {
        // Sends a GET unless a method is given; the method must be set before responseCode, which
        // is the call that sends the request.
        var errorCode = 0
        var bs: BufferedSource? = null
        var urlValue: URL? = null
        // Sets the same TrafficStats tag again, because this method is also reached outside
        // processHLSAssetFromManifest's first tagging.
        TrafficStats.setThreadStatsTag(-301989888)
        var conn = CommonUtil.Parser.getConnection(url)
        if (method != null)
            conn.requestMethod = method
        var responseCode = conn.responseCode
        when (responseCode) {
            // Both 200 and 201 expose the body as a buffered okio source; callers decide which of
            // the two codes they accept.
            HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED -> {
                urlValue = conn.url
                bs = conn.inputStream.source().buffer()
            }
            // A 301 or 302 is followed through the helper, and the final status and URL replace
            // the first ones.
            HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP -> {
                conn = CommonUtil.Parser.followHttpsRedirects(conn, null)
                responseCode = conn.responseCode
                urlValue = conn.url
                if (conn.responseCode == HttpURLConnection.HTTP_OK || conn.responseCode == HttpURLConnection.HTTP_CREATED) {
                    bs = conn.inputStream.source().buffer()
                } else {
                    // checkCustomServerErrors returns -1 when it finds no specific code; the fixed
                    // fallback code 3 then marks a generic failure.
                    errorCode = com.briridor.virtuososdk.utility.CommonUtil.checkCustomServerErrors(conn)
                    if (errorCode == -1) {
                        errorCode = 3
                    }
                }
            }
            else -> {
                errorCode = com.briridor.virtuososdk.utility.CommonUtil.checkCustomServerErrors(conn)
                if (errorCode == -1) {
                    errorCode = 3
                }
            }
        }
        // The source is null whenever the final status is neither 200 nor 201, and the URL is null
        // for statuses other than success or redirect, so callers check the status before using
        // either.
        return ParserConnection(responseCode, bs, conn, errorCode, urlValue)
    }

}
