/*
 * Converts DownloadSettingsRequestInfo to and from a JSON object with the keys devices_enabled and
 * devices_disabled, both handled by one shared list-of-strings adapter. fromJson walks the object
 * once, matches each key against the options table, and builds the value only after the closing
 * brace. toJson writes both keys in a fixed order.
 */
package com.briridor.common.comms.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

internal class DownloadSettingsRequestInfoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DownloadSettingsRequestInfo>() {
  private val options: JsonReader.Options = JsonReader.Options.of("devices_enabled",
      "devices_disabled")

  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "devicesEnabled")

  /**
   * The capacity 49 is the exact length of the result: 21 + 27 + 1 characters.
   */
  override fun toString(): String = buildString(49) {
      append("GeneratedJsonAdapter(").append("DownloadSettingsRequestInfo").append(')') }

  override fun fromJson(reader: JsonReader): DownloadSettingsRequestInfo {
    var devicesEnabled: List<String>? = null
    var devicesDisabled: List<String>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Nothing checks for null here, so a JSON null or an absent key leaves the list null, and
        // a repeated key keeps its last value.
        0 -> devicesEnabled = nullableListOfStringAdapter.fromJson(reader)
        1 -> devicesDisabled = nullableListOfStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // selectName does not consume an unmatched name, so the name and its value must both be
          // skipped to reach the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return DownloadSettingsRequestInfo(
        devicesEnabled = devicesEnabled,
        devicesDisabled = devicesDisabled
    )
  }

  override fun toJson(writer: JsonWriter, value_: DownloadSettingsRequestInfo?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("devices_enabled")
    nullableListOfStringAdapter.toJson(writer, value_.devicesEnabled)
    writer.name("devices_disabled")
    nullableListOfStringAdapter.toJson(writer, value_.devicesDisabled)
    writer.endObject()
  }
}
