/*
 * Tests the HLS manifest parser, the track selector and byte-range answers against playlists
 * served by a local MockWebServer. Each test fills playlists by request path, and the dispatcher
 * serves those bodies and answers 404 for any other path. parse runs HlsManifestParser with an
 * HLSTrackSelector for the given bitrate. The observer records each stream item the parser hands
 * to populateManifestForDownload, together with its rewritten playlist lines, for the tests to
 * check.
 */
package com.briridor.virtuososdk.manifestparsing

import com.briridor.common.data.events.errorcategories.ManifestParserErrorCategory
import com.briridor.virtuososdk.ads.googledai.VirtuosoDAI
import com.briridor.virtuososdk.internal.impl.manifeststream.HlsAudioStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.HlsVideoStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem
import com.briridor.virtuososdk.utility.RangeHeader
import com.evlato.AppRunner
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.net.URL

/** The rules that HLS downloads and their offline playback rest on. */
@RunWith(AppRunner::class)
class HlsParseRulesTest {
    /**
     * Started in init so that origin.url(...) works while tests build their playlists; shut down
     * after each test.
     */
    private val origin = MockWebServer()
    /**
     * Keys are request paths as RecordedRequest.path gives them, with the leading slash.
     */
    private val playlists = mutableMapOf<String, String>()
    /**
     * Appended in the order the parser calls populateManifestForDownload.
     */
    private val chosen = mutableListOf<Pair<StreamItem, List<String>>>()
    /**
     * Only populateManifestForDownload records anything; the other callbacks are left empty.
     */
    private val observer = object : HLSParserObserver {
        override fun onDAIDocument(daiDocument: VirtuosoDAI) {}
        override fun populateManifestForDownload(item: StreamItem, outputLines: List<String>) { chosen.add(item to outputLines) }
        override fun selectedSupportStreamsPreview(tracksToStore: List<StreamItem>) {}
        override fun finalOutputManifest(outputLines: List<String>) {}
    }

    init {
        origin.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                playlists[request.path]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
        }
        origin.start()
    }

    @After
    fun stop() = origin.shutdown()

    /**
     * Bitrate defaults to 0; the string "u" is passed through as it is.
     */
    private fun parse(path: String, bitrate: Long = 0) =
        HlsManifestParser(origin.url(path).toUrl(), "u", HLSTrackSelector(bitrate, observer = observer), observer).processHLSAssetFromManifest()

    @Test
    fun mediaPlaylistLinesNameUniqueLocalFilesAndKeepTheirTags() {
        // The master's one variant has a relative URI, resolved against the master's folder to
        // /v/p.m3u8.
        playlists["/m.m3u8"] = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nv/p.m3u8\n"
        // A relative key URI, two segments with the same file name that differ only in their
        // query, and one absolute segment on another host.
        playlists["/v/p.m3u8"] = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-KEY:METHOD=AES-128,URI=\"k.key\",IV=0x01\n" +
                "#EXTINF:4.0,\na.ts?seq=1\n#EXTINF:4.0,\na.ts?seq=2\n#EXTINF:4.0,\nhttp://cdn.test/b.ts\n#EXT-X-ENDLIST\n"
        assertTrue(parse("/m.m3u8").success)
        // single() fails unless exactly one item was populated.
        val (item, lines) = chosen.single()
        // Each URI becomes its index, a dash and the file name without its query: the key is 0 and
        // the segments 1 to 3, so the two a.ts lines become 1-a.ts and 2-a.ts and do not collide.
        // In the key tag only URI changes; the other lines stay as they were.
        assertEquals(listOf("#EXTM3U", "#EXT-X-TARGETDURATION:4", "#EXT-X-KEY:METHOD=AES-128,URI=\"0-k.key\",IV=0x01",
            "#EXTINF:4.0,", "1-a.ts", "#EXTINF:4.0,", "2-a.ts", "#EXTINF:4.0,", "3-b.ts", "#EXT-X-ENDLIST"), lines)
        val base = origin.url("/v/").toString()
        // Remote URLs are resolved against the variant's folder and keep their queries, while the
        // absolute one stays as it was.
        assertEquals(listOf(base + "k.key", base + "a.ts?seq=1", base + "a.ts?seq=2", "http://cdn.test/b.ts"), item.segments.map { it.url })
        // Local paths sit in a folder named by the item's uuid and match the rewritten names
        // above.
        assertEquals(listOf("/${item.uuid}/0-k.key", "/${item.uuid}/1-a.ts", "/${item.uuid}/2-a.ts", "/${item.uuid}/3-b.ts"),
            item.segments.map { it.localFilePath })
    }

    @Test
    fun theVariantNearestTheBitrateIsChosenWithItsGroupsRenditions() {
        // Two variants, each tied to its own audio group through AUDIO.
        val low = HlsVideoStreamItem("http://o/low.m3u8", mapOf("BANDWIDTH" to "800000", "AUDIO" to "a1"))
        val high = HlsVideoStreamItem("http://o/high.m3u8", mapOf("BANDWIDTH" to "2000000", "AUDIO" to "a2"))
        val audio1 = HlsAudioStreamItem("http://o/a1.m3u8", mapOf("group-id" to "a1", "name" to "en"))
        val audio2 = HlsAudioStreamItem("http://o/a2.m3u8", mapOf("group-id" to "a2", "name" to "en"))
        val items = listOf(low, high, audio1, audio2)
        // The cases fit picking the variant nearest the bitrate: 1,300,000 is 500,000 from low and
        // 700,000 from high, so low; 1,500,000 is 700,000 from low and 500,000 from high, so high.
        for ((bitrate, variant) in listOf(0L to low, 1_300_000L to low, 1_500_000L to high, 9_000_000L to high)) {
            HLSTrackSelector(bitrate, observer = observer).selectTracks(items)
            // The same items are reused in every round, so this also requires each selectTracks
            // call to unmark what the previous call chose.
            assertEquals(listOf(variant, if (variant === low) audio1 else audio2), items.filter { it.cached })
        }
    }

    @Test
    fun parseErrorsCarryTheirCategory() {
        // A variant tag with no URI line after it.
        playlists["/bad.m3u8"] = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\n"
        // This variant's playlist, e.m3u8, has no segments at all.
        playlists["/empty.m3u8"] = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\ne.m3u8\n"
        playlists["/e.m3u8"] = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-ENDLIST\n"
        playlists["/noduration.m3u8"] = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nn.m3u8\n"
        // A segment whose EXTINF has no duration.
        playlists["/n.m3u8"] = "#EXTM3U\n#EXTINF:,\nx.ts\n"
        val missing = parse("/missing.m3u8").category
        assertTrue(missing is ManifestParserErrorCategory.HTTPError)
        // The HTTP status is carried as the error's sub-error code.
        assertEquals(404, missing!!.eventError.subErrorCode?.value())
        assertTrue(parse("/bad.m3u8").category is ManifestParserErrorCategory.InvalidManifestFormatError)
        assertTrue(parse("/empty.m3u8").category is ManifestParserErrorCategory.NoAssetSegmentsError)
        assertTrue(parse("/noduration.m3u8").category is ManifestParserErrorCategory.InvalidManifestFormatError)
        // Port 1 on the loopback address, where no server is expected to accept the connection.
        val unreachable = HlsManifestParser(URL("http://127.0.0.1:1/m.m3u8"), "u", HLSTrackSelector(0, observer = observer), observer)
        assertTrue(unreachable.processHLSAssetFromManifest().category is ManifestParserErrorCategory.NetworkReachabilityError)
    }

    @Test
    fun rangesAskForPartsOfTheFile() {
        // A file of 10 bytes (0 to 9); parse() has to run before the status and headers are read.
        fun answer(header: String?) = RangeHeader(header, 10).let { r -> r.parse(); listOf(r.responseStatusCode(), r.rangeRelatedHeaders()["Content-Range"]) }
        assertEquals(listOf(200, null), answer(null))
        assertEquals(listOf(206, "bytes 3-5/10"), answer("bytes=3-5"))
        assertEquals(listOf(206, "bytes 6-9/10"), answer("bytes=6-"))
        // A suffix range asks for the last 4 bytes, 6 to 9.
        assertEquals(listOf(206, "bytes 6-9/10"), answer("bytes=-4"))
        // An end past the file is cut to the last byte, 9.
        assertEquals(listOf(206, "bytes 8-9/10"), answer("bytes=8-20"))
        // A start equal to the length lies outside the file, so the answer is 416 with the length
        // alone.
        assertEquals(listOf(416, "bytes */10"), answer("bytes=10-"))
    }
}
