/*
 * Moshi adapter for the backplane's answer to an event upload, read into LogEventsResponse and
 * written back out. fromJson matches each name against the Options list by index. The header must
 * be present and non-null, or a JsonDataException is thrown. The event_error list is optional:
 * when it is absent or null, errors is null. toJson always writes both names in a fixed order.
 */
package com.briridor.common.comms.data

import com.briridor.common.comms.internal.ResponseHeader
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * Reads and writes LogEventsResponse: the required response_header and the event_error list,
 * which may be absent or null.
 */
internal class LogEventsResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<LogEventsResponse>() {
  /**
   * The order here gives the indexes 0 and 1 used in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("response_header", "event_error")

  private val responseHeaderAdapter: JsonAdapter<ResponseHeader> =
      moshi.adapter(ResponseHeader::class.java, emptySet(), "header")

  private val nullableListOfLogEventResponseItemAdapter: JsonAdapter<List<LogEventResponseItem>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, LogEventResponseItem::class.java),
      emptySet(), "errors")

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("LogEventsResponse").append(')') }

  override fun fromJson(reader: JsonReader): LogEventsResponse {
    var header: ResponseHeader? = null
    var errors: List<LogEventResponseItem>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> header = responseHeaderAdapter.fromJson(reader) ?: throw Util.unexpectedNull("header",
            "response_header", reader)
        // There is no null check here, so an explicit null and an absent list both leave errors
        // null; if the name is repeated, the last value wins.
        1 -> errors = nullableListOfLogEventResponseItemAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown names such as extra backplane fields are dropped along with their values.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Only the header is required, so a response without event_error still builds.
    return LogEventsResponse(
        header = header ?: throw Util.missingProperty("header", "response_header", reader),
        errors = errors
    )
  }

  override fun toJson(writer: JsonWriter, value_: LogEventsResponse?) {
    // Writing a null response throws; nullSafe() is needed to emit JSON null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("response_header")
    responseHeaderAdapter.toJson(writer, value_.header)
    writer.name("event_error")
    nullableListOfLogEventResponseItemAdapter.toJson(writer, value_.errors)
    writer.endObject()
  }
}
