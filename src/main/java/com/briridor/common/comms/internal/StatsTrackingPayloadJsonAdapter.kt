/*
 * Converts a StatsTrackingPayload to and from a JSON object that holds only the request_header
 * map, which a Map<String, Any> adapter handles. Other keys are skipped on read.
 */
package com.briridor.common.comms.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class StatsTrackingPayloadJsonAdapter(moshi: Moshi) :
    JsonAdapter<StatsTrackingPayload>() {
  private val options: JsonReader.Options = JsonReader.Options.of("request_header")

  private val mutableMapOfStringAnyAdapter: JsonAdapter<MutableMap<String, Any>> = moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java, Any::class.java), emptySet(),
      "request_header")

  override fun fromJson(reader: JsonReader): StatsTrackingPayload {
    var request_header: MutableMap<String, Any>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit null request_header fails here rather than falling back to a fresh header.
        0 -> request_header = mutableMapOfStringAnyAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("request_header", "request_header", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Reading still runs the payload's constructor, which rebuilds a fresh header from the current
    // settings and clock and may generate and save a device id. A request_header from the JSON
    // replaces that header entirely, and without one the fresh header stays.
    return StatsTrackingPayload().apply {
      this.request_header = request_header ?: this.request_header
    }    }

  override fun toJson(writer: JsonWriter, value_: StatsTrackingPayload?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("request_header")
    mutableMapOfStringAnyAdapter.toJson(writer, value_.request_header)
    writer.endObject()
  }

  override fun toString(): String = buildString(42) {
    append("GeneratedJsonAdapter(").append("StatsTrackingPayload").append(')')
  }

}
