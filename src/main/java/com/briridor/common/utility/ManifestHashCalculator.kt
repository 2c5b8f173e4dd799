/*
 * Builds a fingerprint of a segmented manifest as "<segment count>-<sum of sizes of five chosen
 * segments>", or "unknown" when sizes cannot be found. calculateHashForSegments picks the
 * segments. sumSegmentSizes totals their sizes from byte-range lengths or through
 * segmentDownloader. calculateHashForManifestUrl is a blocking entry point that runs
 * hashManifestUrl on the IO dispatcher and returns whatever that call leaves in the shared
 * reference.
 */
package com.briridor.common.utility

import com.briridor.common.internal.download.BaseDownloader
import com.briridor.common.manifeststream.SegmentInfoBase
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Manifest server message hash
 *
 * <numSegments>-<sum of the sizes of the selected segments>
 *
 * First and last segments
 *
 * 25, 50, 75 percentile segments
 *
 */

class ManifestHashCalculator internal constructor(internal val downloader: BaseDownloader? = null) {

    /**
     * Uses the injected downloader when one is given, otherwise creates its own.
     */
    internal val segmentDownloader: BaseDownloader = downloader ?: BaseDownloader(1, 1)

    /**
     * Public API to calculate the hash synchronously
     *
     * runBlocking is used since this public API is not a suspend function.
     */

    fun calculateHashForManifestUrl(
        manifestUrl: String): String {

        // Starts as "unknown" and is passed to hashManifestUrl to fill in; after any exception,
        // which is only logged as a warning, the value it holds at that point is returned.
        val lm = Ref.ObjectRef<String>()
        lm.element = "unknown"
        try {
            runBlocking (Dispatchers.IO) { hashManifestUrl(manifestUrl, lm, this@ManifestHashCalculator)}
        } catch(e: Exception) {
            Logger.Forest.w("  ${e.message}")
        }

        return lm.element
    }

    suspend fun calculateHashForSegments(segments:List<SegmentInfoBase>,
                                            segmentDuration: Int): String {
        var hash: String = "unknown"

        try {

            /**
             * Build a list of segments to calculate the hash
             * using a few heuristics
             */
            val segmentsToHash: MutableList<SegmentInfoBase> = ArrayList()

            /**
             * If segmentDuration provided, consistently select segments based on that
             * segment duration
             */
            if (segmentDuration > 0)  {
                // The window skips about 180 seconds at the start and 300 at the end, using
                // integer division. For 600 segments of 6 seconds, startIndex is 30, endIndex is
                // 550 and countToHash is 520, so indices 30, 160, 290, 420 and 550 are picked. A
                // window of 100 or fewer falls through to the positional choice.
                var startIndex  = min(segments.count(), 180/segmentDuration)
                var endIndex = min(max(0, segments.count() - (300/segmentDuration)), segments.count()-1)
                val countToHash = endIndex-startIndex

                // minimum range reach
                if(countToHash > 100) {
                    segmentsToHash.add(segments[startIndex])
                    segmentsToHash.add(segments[startIndex + (0.25 * countToHash).toInt()])
                    segmentsToHash.add(segments[startIndex + (0.5 * countToHash).toInt()])
                    segmentsToHash.add(segments[startIndex + (0.75 * countToHash).toInt()])
                    segmentsToHash.add(segments[endIndex])
                }
            }

            /**
             * Otherwise simply use the first, 25%, halfway, 75%, last segments
             */

            if (segmentsToHash.size == 0) {
                // With 10 segments the picks are indices 0, 2, 5, 7 and 9; the list must not be
                // empty, since first() throws on an empty list.
                val positionalEndIndex = segments.count()
                segmentsToHash.add(segments.first())
                segmentsToHash.add(segments[(0.25 * positionalEndIndex).toInt()])
                segmentsToHash.add(segments[(0.5 * positionalEndIndex).toInt()])
                segmentsToHash.add(segments[(0.75 * positionalEndIndex).toInt()])
                segmentsToHash.add(segments.last())
            }

            /**
             * Finally, populate the hash field if files sizes were found
             * for the selected segments
             */
            val checkSum = sumSegmentSizes(segmentsToHash)
            // A zero sum means some segment size was not found, which leaves "unknown"; only
            // IOException is caught here, so other exceptions reach the caller.
            if (checkSum > 0L) {
                hash = segments.count().toString() + "-" + checkSum
            }
        } catch (e:IOException) {
            Logger.Forest.i("Failed to calculate manifest hash for asset: " + e.message)
        }
        return hash
    }

    /**
     * Prefers a positive byteRangeLength and only then asks the downloader, first with
     * getContentLength and then with getContentRange. If any segment has no positive size the
     * whole result is 0, so a partial sum is never returned.
     */
    @Throws(IOException::class)
   private suspend fun sumSegmentSizes(segments:List<SegmentInfoBase>) : Long {

        var result = 0L
        for (segmentInfo in segments) {
            if(segmentInfo.byteRangeLength > 0) {
                result += segmentInfo.byteRangeLength
                continue
            }
            val contentLength = segmentDownloader.getContentLength(segmentInfo.segmentUrl)

            Logger.Forest.v("sumSegmentSizes: $contentLength $ ${segmentInfo.segmentUrl}")
            if (contentLength > 0) {
               result += contentLength
            } else {
                Logger.Forest.e("Segment size invalid for segment URL ${segmentInfo.segmentUrl}. Retrying with GET request for Content-Length.")
                val rangeLength = segmentDownloader.getContentRange(segmentInfo.segmentUrl)
                if (rangeLength > 0) {
                    Logger.Forest.v("sumSegmentSizes: $rangeLength $ ${segmentInfo.segmentUrl}")
                    result += rangeLength
                } else {
                    Logger.Forest.e("Segment size invalid for segment URL ${segmentInfo.segmentUrl}. GET request for Content-Length failed, giving up.")
                    return 0L
                }
            }
        }
        return result
    }

}
