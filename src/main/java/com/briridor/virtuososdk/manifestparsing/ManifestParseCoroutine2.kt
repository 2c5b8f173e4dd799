package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.internal.impl.hlsparser.HLSStreamParser
import com.briridor.virtuososdk.internal.impl.hlsparser.ParserResultState
import com.briridor.virtuososdk.internal.impl.manifeststream.HlsInlineVideoStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestType
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItemProcessingStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okio.BufferedSource

/**
 * Coroutine that instantiates an HLSStreamParser.  This class is responsible for handling the interplay with the HLSStreamParser
 * to ensure that sub-manifests are parsed, processed and then added to the final generated manifest.
 */
internal class ManifestParseCoroutine2(private val source: BufferedSource, private val manifest: StreamItem, private val parser: HlsManifestParser) {

    /**
     * Returns the result of processGeneratedManifest and throws HLSParseException when parsing
     * reports failure.
     */
    @Throws(Exception::class)
    suspend fun run(childScope: CoroutineScope): ParserResultState? {

        val subManifestItems = ArrayList<StreamItem>()

        val streamParser = HLSStreamParser(source, manifest, parser.trackSelector.fastPlay, parser.trackSelector.fastplaySegmentCount)

        // Collection runs in its own job, so it can be cancelled alone when the master is
        // re-emitted as a sub-manifest.
        val collectionJob = childScope.launch {

            streamParser.streamItemFlow.collect {

                if(it.uuid == manifest.uuid && it !is HlsInlineVideoStreamItem) {
                    // if submanifest is the same as the master, the extension has failed and is relying on the master manifest
                    // to be processed as a sub.  In this case we can't recover - the collection is cancelled
                    this@launch.cancel()
                }
                else {
                    subManifestItems.add(it)
                }
            }
         }

        val parseDeferred = childScope.async{
            streamParser.parse()
        }
        // await any results
        val results = parseDeferred.await()
        // Wait for the collector as well, so subManifestItems holds every emitted item before it
        // is read below.
        collectionJob.join()

        if(!results.success)
            // The manifest source URL is passed for both URL arguments of the exception.
            throw HLSParseException(5, results.errorMessage, 0, manifest.sourceUrl, manifest.sourceUrl, 392)
        else
        {
            //set the stream item to parse complete.  At this point we need to select the tracks to be downloaded
            manifest.processingStatus = StreamItemProcessingStatus.ParseComplete

            var streamItems = ArrayList<StreamItem>()
            streamItems.addAll(subManifestItems)

            // we need to check if we have a bitrate manifest or not so that we can update alternate manifests in the case where we
            // are selecting a bitrate manifest
            if(streamItems.firstOrNull { it.manifestType ==  ManifestType.ManifestTypeBitrate } == null) {

                // Only bitrate manifests already known to the parser and marked cached are offered
                // as alternates.
                val alternateManifests = ArrayList<StreamItem>()
                parser.subManifests.forEach {
                    if(it.manifestType ==  ManifestType.ManifestTypeBitrate && it.cached == true) {
                        alternateManifests.add(it)
                    }
                }

                //copy all bitrate manifests so that we can maintain all possible streams
                streamItems.addAll(alternateManifests.map { it.clone() })

            }
            // Track selection sees the combined list, but only items from this parse are processed
            // below.
            parser.trackSelector.selectTracks(streamItems)

            //process only cached streams.
            subManifestItems.filter {
                // Items not marked cached are skipped, and the rest are processed in
                // parser.comparator order.
                it.cached
            }.sortedWith( parser.comparator ).forEach{
                parser.processSubManifest(it)
            }
            // The generated manifest gets every sub-manifest from this parse, cached or not, along
            // with the parser's output lines.
            return parser.processGeneratedManifest(streamParser.getOutputLines(), subManifestItems)
        }
    }
}
