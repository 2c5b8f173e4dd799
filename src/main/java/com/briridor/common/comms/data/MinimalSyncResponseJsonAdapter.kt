/*
 * Reads and writes MinimalSyncResponse JSON with Moshi, handing each of the three fields to its
 * own adapter, which is fetched from the Moshi instance once at construction. Reading walks the
 * object a single time and matches each key by its index in the options table. Unknown keys are
 * skipped, and the data class is built only after the closing brace, so key order in the input
 * does not matter. Writing emits the three keys in a fixed order.
 */
package com.briridor.common.comms.data

import com.briridor.common.comms.internal.ResponseDeviceInfo
import com.briridor.common.comms.internal.ResponseHeader
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class MinimalSyncResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MinimalSyncResponse>() {
    /**
     * The positions in this list (0, 1, 2) are the values selectName returns in fromJson, so
     * reordering it changes which branch handles each key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("response_header", "device_information",
            "remote_wipe")

    private val responseHeaderAdapter: JsonAdapter<ResponseHeader> = moshi.adapter(ResponseHeader::class.java, emptySet(),
            "header")

    private val responseDeviceInfoAdapter: JsonAdapter<ResponseDeviceInfo> =
            moshi.adapter(ResponseDeviceInfo::class.java, emptySet(), "deviceInfo")

    /**
     * The boxed Boolean type is requested so that a JSON null for remote_wipe reads as null
     * instead of failing.
     */
    private val remoteWipeAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, emptySet(), "remoteWipe")

    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("MinimalSyncResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): MinimalSyncResponse {
        var header_: ResponseHeader? = null
        var deviceInfo: ResponseDeviceInfo? = null
        var remoteWipe: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A key that is present with a null value throws here right away; a key that never
                // appears is caught only after the loop.
                0 -> header_ = responseHeaderAdapter.fromJson(reader) ?: throw Util.unexpectedNull("header_", "response_header",
                        reader)
                1 -> deviceInfo = responseDeviceInfoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceInfo",
                        "device_information", reader)
                // remote_wipe may be null or absent, and in both cases the property stays null.
                2 -> remoteWipe = remoteWipeAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Required keys are checked here. For example, an object with response_header but no
        // device_information throws missingProperty naming deviceInfo.
        return MinimalSyncResponse(
                header = header_ ?: throw Util.missingProperty("header_", "response_header", reader),
                deviceInfo = deviceInfo ?: throw Util.missingProperty("deviceInfo", "device_information", reader),
                remoteWipe = remoteWipe
        )
    }

    override fun toJson(writer: JsonWriter, value_: MinimalSyncResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("response_header")
        responseHeaderAdapter.toJson(writer, value_.header)
        writer.name("device_information")
        responseDeviceInfoAdapter.toJson(writer, value_.deviceInfo)
        writer.name("remote_wipe")
        remoteWipeAdapter.toJson(writer, value_.remoteWipe)
        writer.endObject()
    }
}
