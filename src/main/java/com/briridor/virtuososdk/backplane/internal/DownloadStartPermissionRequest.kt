/*
 * Builds the request that asks permission before a download starts. It targets the
 * checkPermissionPreDownloadStart endpoint, and on each payload read it packs the asset, uuid and
 * download limit into a new DownloadStartRequestPayload and serializes that to JSON.
 */
package com.briridor.virtuososdk.backplane.internal

import com.briridor.common.comms.internal.Request
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

/**
 * Request for getting permission to start a download.
 */
internal class DownloadStartPermissionRequest(private val asset: String,
                                              private val uuid: String,
                                              private val assetDownloadLimit: Int) : Request() {
    override val urlEndpoint
        get() = "Subscriptions/client/checkPermissionPreDownloadStart"

    override val payload: String
        get() {
            // The limit is passed third, so it lands in the payload's mad property and is written
            // under the asset_mad key.
            val packet = DownloadStartRequestPayload(asset, uuid, assetDownloadLimit)
            return getAdapter().toJson(packet)
        }

    companion object {
        /**
         * Every instance shares one adapter, built once on the first payload read.
         */
        private val adapterLazy = lazy { buildAdapter() }
        private fun buildAdapter(): JsonAdapter<DownloadStartRequestPayload> = Moshi.Builder()
                .build()
                .adapter(DownloadStartRequestPayload::class.java)
        private fun getAdapter(): JsonAdapter<DownloadStartRequestPayload> = adapterLazy.value
    }
}
