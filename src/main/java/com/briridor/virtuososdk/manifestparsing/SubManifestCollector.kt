package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.internal.impl.manifeststream.HlsInlineVideoStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.FlowCollector

/**
 *  Flow collector class used to collect sub-manifest StreamItem instances
 *  emitted during parsing of a Manifest.
 */
internal class SubManifestCollector(private val parser: HlsManifestParser, private val  scope: CoroutineScope, private val collectorJob: Job) : FlowCollector<StreamItem> {

    /**
     * Emit method called by the HLSStreamParser used to store submanifests if required
     */
    override suspend fun emit(value: StreamItem) {
        collectSubManifest(value)
    }

    /**
     * Stores the incoming sub-manifest, or cancels collection if it is the master manifest
     */
    private suspend fun collectSubManifest(item: StreamItem) {

        // Ensure that the job is cancelled if the submanifest is the same as the master
        if (item.uuid == parser.mainManifestItem.uuid && item !is HlsInlineVideoStreamItem) {
            // Cancelling the scope stops the parse as well as collection, so the master is never
            // added to subManifests.
            scope.cancel()
            // Waits until collectorJob has finished cancelling before returning.
            collectorJob.cancelAndJoin()
            return
        } else {
            // Every other item is stored without de-duplication, including an inline video item
            // that shares the master's uuid.
            parser.subManifests.add(item)

        }

    }
}
