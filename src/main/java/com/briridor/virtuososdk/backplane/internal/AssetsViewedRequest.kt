/*
 * Builds the request that reports viewed assets. payload wraps the list in AssetsRequestPayload
 * and serialises it with one adapter shared by all instances, and urlEndpoint gives the relative
 * path the request targets.
 */
package com.briridor.virtuososdk.backplane.internal

import com.briridor.common.comms.internal.Request
import com.briridor.virtuososdk.backplane.data.AssetData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

/**
 * Request for assets viewed event
 * @property compList completed list
 */
internal class AssetsViewedRequest(private val compList:List<AssetData>) : Request() {
    companion object {
        /**
         * lazy defers building Moshi and the adapter until payload is first read, and its default
         * synchronized mode creates them only once across threads.
         */
        private val adapterLazy = lazy { Moshi.Builder().build().adapter<AssetsRequestPayload>(AssetsRequestPayload::class.java) }
        private val adapter: JsonAdapter<AssetsRequestPayload> by adapterLazy
    }


    override val payload: String get() {
        return  adapter.toJson(AssetsRequestPayload(compList))
    }

    override val urlEndpoint: String get() {
        return "Subscriptions/client/logAssetsViewed"

    }
}
