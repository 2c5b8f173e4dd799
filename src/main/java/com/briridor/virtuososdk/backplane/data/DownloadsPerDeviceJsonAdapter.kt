/*
 * Reads and writes DownloadsPerDevice, which pairs a device string with an Int download total,
 * through Moshi's String and Int adapters. On read, both keys are required and unknown keys are
 * skipped; on write, toJson always emits both keys and refuses a null value.
 */
package com.briridor.virtuososdk.backplane.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DownloadsPerDeviceJsonAdapter(moshi: Moshi) : JsonAdapter<DownloadsPerDevice>() {
    private val options: JsonReader.Options = JsonReader.Options.of("device", "total_downloads")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "device")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "totalDownloads")

    override fun fromJson(reader: JsonReader): DownloadsPerDevice {
        var device: String? = null
        var totalDownloads: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Index 0 is device and 1 is total_downloads, per options; an unmatched key yields -1
            // and is left unconsumed, so both its name and value are skipped here.
            when (reader.selectName(options)) {
                0 -> device = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("device", "device", reader)
                // A JSON null throws at once through unexpectedNull, while a value that is not an
                // Int, such as 2.5, fails inside intAdapter.
                1 -> totalDownloads = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("totalDownloads", "total_downloads", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An absent key leaves its local null, so for example {"device":"x"} reaches this line and
        // throws missingProperty for totalDownloads.
        return DownloadsPerDevice(device ?: throw Util.missingProperty("device", "device", reader), totalDownloads
                ?: throw Util.missingProperty("totalDownloads", "total_downloads", reader))
    }

    override fun toJson(writer: JsonWriter, value_: DownloadsPerDevice?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("device")
        stringAdapter.toJson(writer, value_.device)
        writer.name("total_downloads")
        intAdapter.toJson(writer, value_.totalDownloads)
        writer.endObject()
    }

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("DownloadsPerDevice").append(')')
    }
}
