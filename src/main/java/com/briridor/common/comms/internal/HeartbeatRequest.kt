/*
 * Describes the heartbeat call, whose payload is an empty HeartbeatRequestPayload serialized to
 * JSON. executeHeartbeatServerRequest runs the request and returns the response only when it
 * succeeded.
 */
package com.briridor.common.comms.internal

import android.content.Context

import com.briridor.common.comms.data.HeartbeatRequestPayload
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

import okhttp3.Response

internal class HeartbeatRequest : Request() {

    override val urlEndpoint: String
        get() = "Subscriptions/client/heartbeat"

    override val payload: String
        get() {
            return heartBeatPayloadAdapter.toJson(HeartbeatRequestPayload())
        }

    fun executeHeartbeatServerRequest(context: Context): Response? {
        // Set before execute so this call runs with the trusted-clock check off; the flag is never
        // set back, so it stays false on this instance.
        enforceTrustedClock = false
        val response = execute(context)
        // A null or non-2xx response is closed to free its OkHttp resources, and null is returned.
        // A successful response is returned open, so the caller must close it.
        return if (response != null && response.isSuccessful) {
            response
        } else {
            response?.close()
            null
        }
    }

    companion object {
        private val heartBeatPayloadAdapter: JsonAdapter<HeartbeatRequestPayload> by lazy {
            Moshi.Builder().build().adapter(
                HeartbeatRequestPayload::class.java
            )
        }
    }
}
