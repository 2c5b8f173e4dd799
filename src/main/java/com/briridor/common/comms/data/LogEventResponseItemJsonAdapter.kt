/*
 * Converts LogEventResponseItem to and from a JSON object whose two string keys, event_uuid and
 * error_reason, are both required. One string adapter serves both keys. fromJson rejects a JSON
 * null as soon as it is read, but reports an absent key only after the whole object has been
 * consumed.
 */
package com.briridor.common.comms.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class LogEventResponseItemJsonAdapter(
  moshi: Moshi
) : JsonAdapter<LogEventResponseItem>() {
  private val options: JsonReader.Options = JsonReader.Options.of("event_uuid", "error_reason")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "eventUuid")

  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("LogEventResponseItem").append(')') }

  override fun fromJson(reader: JsonReader): LogEventResponseItem {
    var eventUuid: String? = null
    var errorReason: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A repeated key overwrites the earlier value.
        0 -> eventUuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventUuid",
            "event_uuid", reader)
        1 -> errorReason = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("errorReason",
            "error_reason", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The missing-property checks run in declaration order, so an object lacking both keys reports
    // event_uuid first.
    return LogEventResponseItem(
        eventUuid = eventUuid ?: throw Util.missingProperty("eventUuid", "event_uuid", reader),
        errorReason = errorReason ?: throw Util.missingProperty("errorReason", "error_reason", reader)
    )
  }

  /**
   * Throws for a null item; to write nullable values, callers must use the nullSafe wrapper named
   * in the message.
   */
  override fun toJson(writer: JsonWriter, value_: LogEventResponseItem?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("event_uuid")
    stringAdapter.toJson(writer, value_.eventUuid)
    writer.name("error_reason")
    stringAdapter.toJson(writer, value_.errorReason)
    writer.endObject()
  }
}
