/*
 * Defines the backplane sync call: a fixed endpoint path, a JSON body built from the current and
 * permitted asset lists, optional push registration data and the paused flag, and accessors for
 * timing values inherited from Request.
 */
package com.briridor.common.comms.internal

import com.briridor.common.comms.PushRegistrationData
import com.briridor.common.comms.data.SyncRequestPayload
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

/**
 * The sync data to send to the backplane
 */

internal class SyncRequest(private val currentAssets:List<String>, private val permittedAssets:List<String>, private val pushRegistrationData: PushRegistrationData?, private val clientDownloadPaused: Boolean): Request() {
    override val urlEndpoint: String
        get() = "Analytics/client/sync"


    /**
     * Serialized anew on each read from the constructor values; pushRegistrationData may be null.
     */
    override val payload: String
        get() = syncPayloadAdapter.toJson(SyncRequestPayload(clientDownloadPaused, currentAssets, permittedAssets, pushRegistrationData))

    /**
     * These getters expose the inherited request_time, response_time and receive_ticks fields to
     * callers.
     */
    fun getRequestTime(): Long {
        return request_time
    }

    fun getResponseTime(): Long {
        return response_time
    }

    fun getReceiveTicks(): Long {
        return receive_ticks
    }


    companion object {
        private val syncPayloadAdapter: JsonAdapter<SyncRequestPayload> by lazy {
            Moshi.Builder().build().adapter(SyncRequestPayload::class.java)
        }
    }
}
