/*
 * Builds the request that reports removed downloads. It targets the downloadsRemoved endpoint, and
 * each time payload is read it wraps the plain asset ids and the detailed asset list in a new
 * DownloadRemovedRequestPayload and serializes that to a JSON string.
 */
package com.briridor.virtuososdk.backplane.internal

import com.briridor.common.comms.internal.Request
import com.briridor.virtuososdk.backplane.data.AssetData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

/**
 * Request class for notifying the backplane service of removed downloads.
 */
internal class DownloadRemovedRequest(private val assets: List<String>,
                                      private val detailedAssets: List<AssetData>) : Request() {
    override val urlEndpoint
        get() = "Subscriptions/client/downloadsRemoved"

    override val payload: String
        get() {
            val packet = DownloadRemovedRequestPayload(assets, detailedAssets)
            return getAdapter().toJson(packet)
        }

    companion object {
        /**
         * Every instance shares one adapter; lazy's default synchronized mode builds it once, on
         * the first payload read from any thread.
         */
        private val adapterLazy = lazy { buildAdapter() }
        private fun buildAdapter(): JsonAdapter<DownloadRemovedRequestPayload> = Moshi.Builder()
                .build()
                .adapter(DownloadRemovedRequestPayload::class.java)
        private fun getAdapter(): JsonAdapter<DownloadRemovedRequestPayload> = adapterLazy.value
    }
}
