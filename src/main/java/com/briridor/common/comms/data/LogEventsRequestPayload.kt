package com.briridor.common.comms.data

import com.briridor.common.comms.internal.RequestPayload
import com.briridor.common.data.events.Event
import com.squareup.moshi.FromJson
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import org.json.JSONObject

/**
 * A batch of recorded analytics events for the backplane.
 */
@JsonClass(generateAdapter = true)
class LogEventsRequestPayload(@Json(name = "events") var eventList: List<Event> = emptyList()) : RequestPayload() {

    /**
     * Writes each event as the JSON it was recorded as, and reads one back.
     */
    class EventAdapter {
        @ToJson
        fun toJson(writer: JsonWriter, event: Event) {
            writer.valueSink().use { it.writeUtf8(event.data) }
        }

        @FromJson
        fun fromJson(reader: JsonReader): Event {
            val data = reader.nextSource().use { it.readUtf8() }
            val json = JSONObject(data)
            return Event(type = json.optInt("event"), assetUuid = json.optString("asset_uuid", null),
                timestamp = json.optLong("timestamp"), data = data)
        }
    }
}
