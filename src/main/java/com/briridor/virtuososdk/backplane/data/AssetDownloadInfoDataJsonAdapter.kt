/*
 * Reads and writes AssetDownloadInfoData as a JSON object with total_downloads and a downloads
 * array. The list goes through a Moshi adapter for List<AssetDownloadsPerDevice>, which hands each
 * element to the adapter for that type, so one nested array passes through two adapters. Parsing
 * collects both fields and closes the object, then throws if either was missing. Writing emits
 * both keys in the same order as the options.
 */
package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class AssetDownloadInfoDataJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AssetDownloadInfoData>() {
  private val options: JsonReader.Options = JsonReader.Options.of("total_downloads", "downloads")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "totalDownloads")

  /**
   * Builds the parameterized List<AssetDownloadsPerDevice> type at runtime so Moshi can look up an
   * adapter for the element type.
   */
  private val listOfAssetDownloadsPerDeviceAdapter: JsonAdapter<List<AssetDownloadsPerDevice>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, AssetDownloadsPerDevice::class.java),
      emptySet(), "downloads")

  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("AssetDownloadInfoData").append(')') }

  override fun fromJson(reader: JsonReader): AssetDownloadInfoData {
    var totalDownloads: Int? = null
    var downloads: List<AssetDownloadsPerDevice>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Example: {"total_downloads":3,"downloads":[]} sets totalDownloads to 3 and downloads to
        // an empty list, which passes the later missing-property checks; a null for either key
        // throws at once.
        0 -> totalDownloads = intAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("totalDownloads", "total_downloads", reader)
        1 -> downloads = listOfAssetDownloadsPerDeviceAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("downloads", "downloads", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Both fields are required; an empty downloads array is accepted, but an absent key throws
    // missingProperty with its Kotlin and JSON names.
    return AssetDownloadInfoData(
        totalDownloads = totalDownloads ?: throw Util.missingProperty("totalDownloads",
            "total_downloads", reader),
        downloads = downloads ?: throw Util.missingProperty("downloads", "downloads", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: AssetDownloadInfoData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("total_downloads")
    intAdapter.toJson(writer, value_.totalDownloads)
    writer.name("downloads")
    listOfAssetDownloadsPerDeviceAdapter.toJson(writer, value_.downloads)
    writer.endObject()
  }
}
