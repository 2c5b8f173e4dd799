/*
 * Builds the request sent when downloads complete. Each read of payload wraps the completion list
 * in DownloadEndRequestPayload, which writes it under completion_list, and serialises it with a
 * lazily created adapter shared by every instance.
 */
package com.briridor.virtuososdk.backplane.internal

import com.briridor.common.comms.internal.Request
import com.briridor.virtuososdk.backplane.data.DownloadEndData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

/**
 * Request for download event
 * @property completionList completed list
 */
internal class DownloadEndPermissionRequest(private val completionList:List<DownloadEndData>) : Request() {
    companion object {
        private val adapterLazy = lazy { Moshi.Builder().build().adapter<DownloadEndRequestPayload>(DownloadEndRequestPayload::class.java) }
        private val adapter: JsonAdapter<DownloadEndRequestPayload> by adapterLazy
    }


    /**
     * This is a getter rather than a stored value, so the JSON is rebuilt from completionList on
     * every read.
     */
    override val payload: String get() {
        return  adapter.toJson(DownloadEndRequestPayload(completionList))
    }

    override val urlEndpoint: String get() {
        return "Subscriptions/client/checkPermissionOnDownloadComplete"
    }
}
