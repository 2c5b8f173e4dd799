/*
 * Converts DownloadEndData to and from a JSON object with the keys "asset", "uuid" and "reason",
 * all handled by one shared Moshi String adapter. fromJson reads the object's keys in any order
 * into local nullable holders and skips unknown keys. It builds the data class only after the
 * object is closed, and throws if any of the three keys never appeared. toJson writes the three
 * keys in a fixed order and rejects a null value.
 */
package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * JSON Adapter for [DownloadEndData]
 */
class DownloadEndDataJsonAdapter(moshi: Moshi) : JsonAdapter<DownloadEndData>() {

    /**
     * Options for reading data
     */
    private val options: JsonReader.Options = JsonReader.Options.of("asset", "uuid", "reason")

    /**
     * Adapter for string elements in [DownloadEndData]
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "asset")


    /**
     * Get the string representation of this adapter
     *
     * @return String
     */
    override fun toString(): String {
        // The capacity 37 matches the output exactly: "GeneratedJsonAdapter(" is 21 characters,
        // "DownloadEndData" is 15 and ")" is 1.
        return buildString(37) {
            append("GeneratedJsonAdapter(")
            append("DownloadEndData")
            append(')')
        }
    }

    /**
     * Read data from the json source provided by reader
     *
     * @param reader JsonReader
     * @return DownloadEndData
     */
    override fun fromJson(reader: JsonReader): DownloadEndData  {
        // Null here means the key has not been seen yet. If a key repeats, the later value
        // overwrites the earlier one.
        var asset: String? = null
        var uuid: String? = null
        var reason: String? = null

        reader.beginObject()

        while (reader.hasNext()) {
            // selectName returns the key's index in options (0 asset, 1 uuid, 2 reason), or -1 for
            // a name not in the table.
            when (reader.selectName(options)) {
                0 -> {
                    // A key that is present but holds JSON null fails here at once, before the
                    // object is finished.
                    asset = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "asset",
                        "asset",
                        reader
                    )
                }
                1 -> {
                    uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "uuid",
                        "uuid",
                        reader
                    )
                }
                2 -> {
                    reason = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "reason",
                        "reason",
                        reader
                    )
                }
                -1 -> {
                    // Both skips are needed: skipping only the name would leave the unknown value
                    // to be read as the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()


        // A key absent from the whole object is caught here, and the error names both the property
        // and its JSON key.
        return DownloadEndData(
            asset = asset ?: throw Util.missingProperty("asset", "asset", reader),
            uuid = uuid ?: throw Util.missingProperty("uuid", "uuid", reader),
            reason = reason ?: throw Util.missingProperty("reason", "reason", reader)
        )
    }

    /**
     * Write the values in [value] to the destination [writer]
     *
     * @param writer JsonWriter
     * @param value DownloadEndData?
     */
    override fun toJson(writer: JsonWriter, value: DownloadEndData?) {
        // Only a value wrapped with nullSafe() can write JSON null; calling this adapter directly
        // with null throws.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("asset")
        stringAdapter.toJson(writer, value.asset)
        writer.name("uuid")
        stringAdapter.toJson(writer, value.uuid)
        writer.name("reason")
        stringAdapter.toJson(writer, value.reason)
        writer.endObject()
    }
}
