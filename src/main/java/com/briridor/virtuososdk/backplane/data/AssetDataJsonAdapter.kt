/*
 * Converts AssetData to and from a JSON object with the keys asset, uuid and timestamp, using
 * Moshi. fromJson matches each key by its index in options and reads it with the String or Long
 * adapter. It builds AssetData only after the object closes, and toJson writes the three keys in a
 * fixed order. Both adapters are fetched once from the Moshi instance at construction and reused
 * on every call.
 */
package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class AssetDataJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AssetData>() {
  /**
   * Order matters: selectName returns 0, 1 or 2 by position in this list, and the when branches in
   * fromJson rely on those indexes.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("asset", "uuid", "timestamp")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "asset")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "timestamp")

  /**
   * The capacity of 31 equals the length of the built string, so the builder never grows.
   */
  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("AssetData").append(')') }

  override fun fromJson(reader: JsonReader): AssetData {
    var asset: String? = null
    var uuid: String? = null
    var timestamp: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> asset = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("asset", "asset",
            reader)
        1 -> uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uuid", "uuid",
            reader)
        // An explicit JSON null throws here, and an absent key is caught later by missingProperty,
        // so timestamp is required even though the AssetData constructor defaults it to 0.
        2 -> timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp",
            "timestamp", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown keys are skipped together with their values, so extra fields in the payload do
          // not break parsing.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return AssetData(
        asset = asset ?: throw Util.missingProperty("asset", "asset", reader),
        uuid = uuid ?: throw Util.missingProperty("uuid", "uuid", reader),
        timestamp = timestamp ?: throw Util.missingProperty("timestamp", "timestamp", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: AssetData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("asset")
    stringAdapter.toJson(writer, value_.asset)
    writer.name("uuid")
    stringAdapter.toJson(writer, value_.uuid)
    writer.name("timestamp")
    longAdapter.toJson(writer, value_.timestamp)
    writer.endObject()
  }
}
