/*
 * Maps AssetDownloadsPerDevice to and from a JSON object with device, total_downloads,
 * current_downloads and pending_downloads. One String adapter reads the device, and a single Int
 * adapter is shared by the three counters. fromJson fills four nullable locals as the keys arrive
 * in any order, then requires all four once the object ends. toJson writes them in the options
 * order. The Kotlin property names differ from the JSON keys, for example currDownloads for
 * current_downloads, and both names appear in error messages.
 */
package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class AssetDownloadsPerDeviceJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AssetDownloadsPerDevice>() {
  /**
   * selectName returns the index of a key in this list, 0 to 3, which the when in fromJson maps to
   * each field.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("device", "total_downloads",
      "current_downloads", "pending_downloads")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "device")

  /**
   * One Int adapter serves all three count fields, though it is requested under the totalDownloads
   * name.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "totalDownloads")

  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("AssetDownloadsPerDevice").append(')') }

  override fun fromJson(reader: JsonReader): AssetDownloadsPerDevice {
    var device: String? = null
    var totalDownloads: Int? = null
    var currDownloads: Int? = null
    var pendingDownloadsC: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> device = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("device", "device",
            reader)
        1 -> totalDownloads = intAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("totalDownloads", "total_downloads", reader)
        // Each count must be a JSON number; a null value throws with both the Kotlin name and the
        // JSON key, here currDownloads and current_downloads.
        2 -> currDownloads = intAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("currDownloads", "current_downloads", reader)
        3 -> pendingDownloadsC = intAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("pendingDownloadsC", "pending_downloads", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Every one of the four fields is required; a missing key throws missingProperty, so no
    // partially filled object is returned.
    return AssetDownloadsPerDevice(
        device = device ?: throw Util.missingProperty("device", "device", reader),
        totalDownloads = totalDownloads ?: throw Util.missingProperty("totalDownloads",
            "total_downloads", reader),
        currDownloads = currDownloads ?: throw Util.missingProperty("currDownloads",
            "current_downloads", reader),
        pendingDownloadsC = pendingDownloadsC ?: throw Util.missingProperty("pendingDownloadsC",
            "pending_downloads", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: AssetDownloadsPerDevice?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("device")
    stringAdapter.toJson(writer, value_.device)
    writer.name("total_downloads")
    intAdapter.toJson(writer, value_.totalDownloads)
    writer.name("current_downloads")
    intAdapter.toJson(writer, value_.currDownloads)
    writer.name("pending_downloads")
    intAdapter.toJson(writer, value_.pendingDownloadsC)
    writer.endObject()
  }
}
