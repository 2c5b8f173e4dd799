package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * Json adapter for [DownloadRemovedData]
 *
 * @constructor
 */
class DownloadRemovedDataJsonAdapter(moshi: Moshi) : JsonAdapter<DownloadRemovedData>() {

    /**
     * Options for reading data
     */
    private val options: JsonReader.Options = JsonReader.Options.of("assets", "assets_detailed")

    /**
     * Adapter for the assets node
     */
    private val listOfStringAdapter = moshi.adapter<List<String>>(
            Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(),
            "assets"
    )

    /**
     * Adapter for the assets details nodes
     */
    private val listOfAssetDataAdapter = moshi.adapter<List<AssetData>>(
            Types.newParameterizedType(List::class.java, AssetData::class.java),
            emptySet(),
            "detailedAssets"
    )

    /**
     * Get the string representation of this adapter
     *
     * @return String
     */
    override fun toString(): String {
        // 41 = 21 for "GeneratedJsonAdapter(" + 19 for "DownloadRemovedData" + 1 for the closing
        // parenthesis, the exact output length.
        return buildString(41) {
            append("GeneratedJsonAdapter(")
            append("DownloadRemovedData")
            append(')')
        }
    }

    /**
     * Read values from [reader] that contains a json based source into a new
     * [DownloadRemovedData] instance
     *
     * @param reader JsonReader
     * @return [DownloadRemovedData]
     */
    override fun fromJson(reader: JsonReader): DownloadRemovedData {
        var assets: List<String>? = null
        var detailedAssets: List<AssetData>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Branch numbers follow the order in options: 0 is "assets" and 1 is
            // "assets_detailed".
            when (reader.selectName(options)) {
                0 -> {
                    // Only a null for the whole list is checked here; an empty array passes.
                    assets = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "assets",
                            "assets",
                            reader
                    )
                }
                1 -> {
                    // The JSON key "assets_detailed" maps to the property detailedAssets. Errors
                    // report both names.
                    detailedAssets = listOfAssetDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "detailedAssets",
                            "assets_detailed",
                            reader
                    )
                }
                -1 -> {
                    // Unknown keys and their values are skipped so reading continues with the next
                    // key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Empty arrays are valid for both fields. Only a key that never appeared throws, and a
        // repeated key keeps its last value.
        return DownloadRemovedData(
                assets = assets ?: throw Util.missingProperty("assets", "assets", reader),
                detailedAssets = detailedAssets ?: throw Util.missingProperty(
                        "detailedAssets",
                        "assets_detailed",
                        reader
                )
        )
    }

    /**
     * Write the data represented by [value] to the destination source [writer]
     *
     * @param writer JsonWriter
     * @param value DownloadRemovedData?
     */
    override fun toJson(writer: JsonWriter, value: DownloadRemovedData?) {
        // A null value is rejected; wrap the adapter with nullSafe() to write JSON null.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("assets")
        listOfStringAdapter.toJson(writer, value.assets)
        writer.name("assets_detailed")
        listOfAssetDataAdapter.toJson(writer, value.detailedAssets)
        writer.endObject()
    }
}
