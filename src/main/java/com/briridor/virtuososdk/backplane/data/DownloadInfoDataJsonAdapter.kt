/*
 * Converts DownloadInfoData to and from a JSON object with "total_downloads" and "downloads" keys.
 * An Int adapter handles the count, and a Moshi list adapter handles the downloads, with each
 * element delegated to the DownloadsPerDevice adapter. Because the Kotlin property totalDownloads
 * differs from its JSON key, the error calls pass both names so failures can be traced. Reading
 * works like the other generated adapters: collect the values into nullables, skip unknown keys,
 * then require every field once the object ends.
 */
package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * JSON adapter for [DownloadInfoData]
 *
 * @constructor
 */
class DownloadInfoDataJsonAdapter(moshi: Moshi) : JsonAdapter<DownloadInfoData>() {

    /**
     * Options for reading data
     */
    private val options: JsonReader.Options = JsonReader.Options.of("total_downloads", "downloads")

    /**
     * Adapter for Ints
     */
    private val intAdapter = moshi.adapter<Int>(Int::class.java, emptySet(), "totalDownloads")

    /**
     * Adapter for list of [DownloadsPerDevice]
     */
    private val listOfDownloadsPerDeviceAdapter = moshi.adapter<List<DownloadsPerDevice>>(
            Types.newParameterizedType(List::class.java, DownloadsPerDevice::class.java),
            emptySet(),
            "downloads"
    )

    /**
     * Get the string representation of this adapter
     *
     * @return String
     */
    override fun toString(): String {
        // 38 is the exact length: 21 characters for "GeneratedJsonAdapter(", 16 for
        // "DownloadInfoData" and 1 for ")".
        return buildString(38) {
            append("GeneratedJsonAdapter(")
            append("DownloadInfoData")
            append(')')
        }
    }

    /**
     * Read values from [reader] into a new DownloadInfoData instance
     *
     * @param reader JsonReader
     * @return    DownloadInfoData
     */
    override fun fromJson(reader: JsonReader): DownloadInfoData {
        // The type is Int? rather than Int so that a real count of 0 can be told apart from a
        // missing key.
        var totalDownloads: Int? = null
        var downloads: List<DownloadsPerDevice>? = null

        reader.beginObject()

        while (reader.hasNext()) {
            // Index 0 is total_downloads and 1 is downloads; -1 marks any other key.
            when (reader.selectName(options)) {
                0 -> {
                    totalDownloads = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "totalDownloads",
                            "total_downloads",
                            reader
                    )
                }
                1 -> {
                    // An empty JSON array is accepted and yields an empty list; only JSON null or
                    // an absent key fails.
                    downloads = listOfDownloadsPerDeviceAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "downloads",
                            "downloads",
                            reader
                    )
                }
                -1 -> {
                    // Consuming both the name and its value keeps the reader positioned on the
                    // next key, whatever nested structure the unknown value holds.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()

        // Validation happens after endObject, so a missing field is reported only once the whole
        // object has been consumed.
        return DownloadInfoData(
                totalDownloads = totalDownloads ?: throw Util.missingProperty(
                        "totalDownloads",
                        "total_downloads",
                        reader
                ),
                downloads = downloads ?: throw Util.missingProperty("downloads", "downloads", reader)
        )
    }

    /**
     * Write values of [value] to [writer] destination
     *
     * @param writer JsonWriter
     * @param value DownloadInfoData?
     */
    override fun toJson(writer: JsonWriter, value: DownloadInfoData?) {
        // A null value throws here, before any output is written.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // The output uses the JSON key names, not the property names; for example, a count of 3
        // with no devices writes {"total_downloads":3,"downloads":[]}.
        writer.beginObject()
        writer.name("total_downloads")
        intAdapter.toJson(writer, value.totalDownloads)
        writer.name("downloads")
        listOfDownloadsPerDeviceAdapter.toJson(writer, value.downloads)
        writer.endObject()
    }
}
