/*
 * Re-parses an HLS manifest to refresh server-side ad cue points against an existing DAI document.
 * The constructor wraps the track selector's observer in AdRefreshParserObserver, which answers
 * filter questions through the wrapped observer and records the selected stream items and support
 * streams instead of writing manifests. When manifestPopulateComplete runs, processDAIAndStreams
 * merges the parsed document's cue points with the existing ones into updatedCuePoints and sets
 * identicalCuePoints. It then builds download segments for each selected item and collects the
 * segments that DAIProcessor returns into segmentsToUpdate. Callers read cuePointsIdentical,
 * updatedCuePoints and segmentsToUpdate afterwards.
 */
package com.briridor.virtuososdk.manifestparsing

import com.briridor.common.internal.interfaces.IEngVirtuosoFileSegment
import com.briridor.virtuososdk.ads.googledai.DAIProcessor
import com.briridor.virtuososdk.ads.googledai.VirtuosoCuePoint
import com.briridor.virtuososdk.ads.googledai.VirtuosoDAI
import com.briridor.virtuososdk.client.ads.IServerDAICuePoint
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile
import java.net.URL

class AdRefreshManifestParser(
    originalManifestURL: URL, assetUuid : String,
    trackSelector: HLSTrackSelector,
    val existingDaiDocument: VirtuosoDAI,
    asset: IEngVSegmentedFile,
    val desiredVideoBitrate : Long) : HlsManifestParser(originalManifestURL, assetUuid, trackSelector, AdRefreshParserObserver(trackSelector.observer)) {

    /**
     * Passes format, codec, language, resolution and DAI questions to the wrapped observer, but
     * only collects the selected items and support streams.
     */
    class AdRefreshParserObserver(val checkObserver: HLSParserObserver) : HLSParserObserver {
        val selectedStreamItems = mutableListOf<StreamItem>()
        val supportStreams = mutableListOf<StreamItem>()

        override fun formats(): List<String> {
            return checkObserver.formats()
        }

        override fun isAudioCodecAllowed(manifestCodec: String): Boolean {
            return checkObserver.isAudioCodecAllowed(manifestCodec)
        }

        override fun isLanguageAllowed(language: String, isCCLanguage: Boolean): Boolean {
            return checkObserver.isLanguageAllowed(language, isCCLanguage)
        }

        override fun isResolutionAllowed(resolution: String): Boolean {
            return checkObserver.isResolutionAllowed(resolution)
        }

        override fun isVideoCodecAllowed(manifestCodec: String): Boolean {
            return checkObserver.isVideoCodecAllowed(manifestCodec)
        }

        override fun onDAIDocument(daiDocument: VirtuosoDAI) {
            checkObserver.onDAIDocument(daiDocument)
        }

        /**
         * Only the item is kept; outputLines are dropped because no manifest file is written here.
         */
        override fun populateManifestForDownload(item: StreamItem, outputLines: List<String>) {
            selectedStreamItems.add(item)
        }

        override fun selectedSupportStreamsPreview(tracksToStore: List<StreamItem>) {
            supportStreams.addAll(tracksToStore)
        }

        override fun finalOutputManifest(outputLines: List<String>) {
            // irrelevant for ad refresh
        }

        override fun originalManifest(outputLines: List<String>) {
            // irrelevant for ad refresh
        }

        override fun storeMasterManifestHash(hash: String) {
            // irrelevant for ad refresh
        }
    }

    /**
     * The cast holds because the constructor always hands an AdRefreshParserObserver to the base
     * class.
     */
    private val observer2 = observer as AdRefreshParserObserver
    private val daiProcessor = DAIProcessor()
    /**
     * Stays false unless the lists have equal length and every index has the same start time and
     * duration.
     */
    var identicalCuePoints : Boolean = false

    /**
     * Nothing clears these lists, so a second call to processDAIAndStreams appends to them again.
     */
    val updatedCuePoints = mutableListOf<IServerDAICuePoint>()
    val segmentsToUpdate = mutableListOf<IEngVirtuosoFileSegment>()
    val asset : IEngVSegmentedFile = asset

    fun cuePointsIdentical(): Boolean {
        return identicalCuePoints
    }

    fun getStreamItems(): List<StreamItem> {
        return observer2.selectedStreamItems
    }

    override fun manifestPopulateComplete() {
        processDAIAndStreams()
    }

    fun processDAIAndStreams() {
        // A null document means no DAI data was parsed, so the cue point and segment lists stay
        // empty.
        val updatedDai = daiDocument
        if (updatedDai != null) {

            // Now store any updated cue points
            updatedCuePoints.addAll(updatedDai.getCuePoints())

            // Merge cue points with existing (only where existing cue points exist)
            mergeCuePoints(updatedDai)

            // The check runs only when the counts match, and it compares by index, so it relies on
            // mergeCuePoints sorting the list. If the counts differ, identicalCuePoints keeps its
            // earlier value.
            if (updatedCuePoints.size == existingDaiDocument.cuePoints.size) {
                var infoIdentical = true
                for (i in existingDaiDocument.cuePoints.indices) {
                    val updatedPoint = updatedCuePoints[i]
                    val existingPoint = existingDaiDocument.cuePoints[i]
                    if (updatedPoint.startTime != existingPoint.startTime || updatedPoint.duration != existingPoint.duration) {
                        infoIdentical = false
                        break
                    }
                }
                identicalCuePoints = infoIdentical
            }

            // Now we have cue points and stream items, get the new segments for each stream item
            for (item in getStreamItems()) {
                val segments = asset.createDownloadSegmentsForManifest(item, desiredVideoBitrate, observer2.supportStreams)
                // Each item's segments are checked against the full merged cue list, and only the
                // non-empty results are kept.
                val updated = daiProcessor.processManifestSegmentsForCuePoints(updatedCuePoints, segments)
                if (updated.isNotEmpty()) {
                    segmentsToUpdate.addAll(updated)
                }
            }
        }
    }

    /**
     * The input is sorted in place. The cue then grows from the earliest one to take in each later
     * cue that intersects it, and cues that do not intersect are skipped. An empty list gives a
     * zero cue, and a single element is returned as it is.
     */
    private fun mergeIntersectingCues(items: MutableList<IServerDAICuePoint>) : VirtuosoCuePoint {
        if (items.size <= 1)
        {
            return if (items.isEmpty())
                VirtuosoCuePoint(0, 0)
            else
                items[0] as VirtuosoCuePoint
        }

        sortCuePoints(items)

        val cp = VirtuosoCuePoint(items[0].startTime, items[0].duration)
        for (i in 1 until items.size) {
            val ad = items[i]
            if (cp.intersects(ad)) {
                cp.extendCue(ad.startTime, ad.duration)
            }
        }

        return cp
    }

    /**
     * Adds the parts of the existing cue that the new cues leave uncovered. Example: existing
     * start 0 end 60, new cues 10→20 and 30→40: this adds (0,10), then (20,10), and after the loop
     * (40,20). With no new cues, the whole existing cue is copied.
     */
    private fun addUnmatchedCuePoints(
        newpoints: MutableList<IServerDAICuePoint>,
        existingCuePoint: IServerDAICuePoint
    ) {
        var copyStart = existingCuePoint.startTime
        val copyEnd = existingCuePoint.endTime

        sortCuePoints(newpoints)

        for (ad in newpoints) {
            if (ad.startTime > copyStart) {
                updatedCuePoints.add(VirtuosoCuePoint(copyStart, ad.startTime - copyStart))
            }
            // A cue ending before copyStart lies inside a part already covered, so it does not
            // move the start back.
            if (ad.endTime > copyStart) {
                copyStart = ad.endTime
            }
            // Once a new cue reaches the existing end, no gap can remain, so the later cues are
            // ignored.
            if (ad.endTime >= copyEnd) {
                break
            }
        }

        if (copyStart < copyEnd) {
            updatedCuePoints.add(VirtuosoCuePoint(copyStart, copyEnd - copyStart))
        }
    }

    private fun mergeCuePoints(updatedDaiDocument: VirtuosoDAI) {
        // This local list shadows the updatedCuePoints property; the sort at the end uses this. to
        // reach the property.
        val updatedCuePoints = updatedDaiDocument.getCuePoints() ?: emptyList<IServerDAICuePoint>()
        val mergedPoints = mutableListOf<IServerDAICuePoint>()
        existing@ for (originalPoint in existingDaiDocument.cuePoints) {
            val original = originalPoint as VirtuosoCuePoint
            // The list is reused for each existing cue, so it only holds the updated cues that
            // intersect the current one.
            mergedPoints.clear()
            for (newCuePoint in updatedCuePoints)  {
                if (original.intersects(newCuePoint) ) {
                    mergedPoints.add(newCuePoint as VirtuosoCuePoint)
                    // mergeIntersectingCues also sorts mergedPoints in place.
                    val mergedPoint = if (mergedPoints.size > 1) {
                        mergeIntersectingCues(mergedPoints)
                    } else {
                        newCuePoint as VirtuosoCuePoint
                    }
                    // Existing cue point fully covered by the updated ones
                    if (mergedPoint.startTime == original.startTime && mergedPoint.duration == original.duration) {
                        // An exact match in start and duration means the updated cues already
                        // stand for this existing cue, so nothing is added for it.
                        continue@existing
                    }
                }
            }
            // If no cue intersects, mergedPoints is empty and the whole original is copied.
            addUnmatchedCuePoints(mergedPoints, original)
        }
        sortCuePoints(this.updatedCuePoints)
    }

    private fun sortCuePoints(items: MutableList<IServerDAICuePoint>)
    {
        // Lists of zero or one entry are already in order.
        if(items.size > 1)
            items.sortBy { it.startTime }
    }
}
