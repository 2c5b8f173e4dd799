/*
 * Converts HeartbeatRequestPayload to and from a JSON object with the keys delay and
 * request_header. fromJson collects values into locals, then builds the object with its
 * no-argument constructor and overwrites only the properties that were present, so absent keys
 * keep the constructor's defaults. toJson rejects a null value and always writes both keys.
 */
package com.briridor.common.comms.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class HeartbeatRequestPayloadJsonAdapter(
  moshi: Moshi
) : JsonAdapter<HeartbeatRequestPayload>() {
  private val options: JsonReader.Options = JsonReader.Options.of("delay", "request_header")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "delay")

  private val mutableMapOfStringAnyAdapter: JsonAdapter<MutableMap<String, Any>> = moshi.adapter(
      Types.newParameterizedType(MutableMap::class.java, String::class.java, Any::class.java),
      emptySet(), "request_header")

  /**
   * 45 is the exact length of the result: 21 + 23 + 1 characters.
   */
  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("HeartbeatRequestPayload").append(')') }

  override fun fromJson(reader: JsonReader): HeartbeatRequestPayload {
    var delay: Int? = null
    var requestHeader: MutableMap<String, Any>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for either key throws instead of being stored, because neither property
        // accepts null.
        0 -> delay = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("delay", "delay", reader)
        1 -> requestHeader = mutableMapOfStringAnyAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("request_header", "request_header", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return HeartbeatRequestPayload().apply {
      // Falls back to the property's current value, so for input {"delay": 5} delay becomes 5 and
      // request_header keeps its default.
      this.delay = delay ?: this.delay
      this.request_header = requestHeader ?: this.request_header
    }
  }

  override fun toJson(writer: JsonWriter, value_: HeartbeatRequestPayload?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("delay")
    intAdapter.toJson(writer, value_.delay)
    writer.name("request_header")
    mutableMapOfStringAnyAdapter.toJson(writer, value_.request_header)
    writer.endObject()
  }
}
