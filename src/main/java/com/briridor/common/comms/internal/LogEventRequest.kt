/*
 * Describes the event-logging call: the given Event list is put into a LogEventsRequestPayload and
 * serialized to JSON. One lazily built adapter, shared by all instances, does the serialization.
 */
package com.briridor.common.comms.internal

import android.content.Context

import com.briridor.common.comms.data.LogEventsRequestPayload
import com.briridor.common.data.events.Event
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

internal class LogEventRequest(val events: List<Event>, val context: Context) : Request() {
    override val urlEndpoint: String
        get() = "Analytics/client/logevents/2"
    override val payload: String
        get() {
            val payload = LogEventsRequestPayload()
            // The list is assigned after construction, so each payload read serializes the events
            // as they are at that moment.
            payload.eventList = this.events
            return eventPayloadAdapter.toJson(payload)
        }

    companion object {
        val eventPayloadAdapter: JsonAdapter<LogEventsRequestPayload> by lazy {
            // Registers the payload's own EventAdapter so that items in the Event list are written
            // through it.
            Moshi.Builder().add(LogEventsRequestPayload.EventAdapter()).build().adapter(
                LogEventsRequestPayload::class.java
            )
        }
    }
}
