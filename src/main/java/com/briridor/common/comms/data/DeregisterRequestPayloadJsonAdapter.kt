/*
 * Converts a deregistration payload between JSON and DeregisterRequestPayload. fromJson collects
 * device_id and request_header in one pass, requires device_id for the constructor, and assigns
 * request_header afterwards only if it appeared. toJson writes both keys back.
 */
package com.briridor.common.comms.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class DeregisterRequestPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<DeregisterRequestPayload>() {

    private val options: JsonReader.Options = JsonReader.Options.of("device_id", "request_header")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(), "deviceIdVal")

    /**
     * Map values are typed Any, so Moshi reads nested JSON in its generic forms: Double for every
     * number, and List or Map for nested structures.
     */
    private val mutableMapAdapter: JsonAdapter<MutableMap<String, Any>> =
        moshi.adapter(
            Types.newParameterizedType(
                kotlin.collections.MutableMap::class.java,
                String::class.java,
                Any::class.java
            ),
            setOf(),
            "request_header"
        )

    override fun toString(): String {
        // The capacity 46 matches the text length: 21 + 24 + 1 characters.
        return buildString(capacity = 46) {
            append("GeneratedJsonAdapter(").append("DeregisterRequestPayload").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): DeregisterRequestPayload {
        var deviceIdVal: String? = null
        var requestHeader: MutableMap<String, Any>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 ->
                    deviceIdVal = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "deviceIdVal",
                            "device_id",
                            reader
                        )
                // A JSON null for request_header is rejected, even though leaving the key out is
                // allowed.
                1 ->
                    requestHeader = mutableMapAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "request_header",
                            "request_header",
                            reader
                        )
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Only deviceIdVal goes through the constructor. An absent device_id throws
        // JsonDataException here, after the whole object has been read.
        val result = DeregisterRequestPayload(
            deviceIdVal = deviceIdVal ?: throw Util.missingProperty("deviceIdVal", "device_id",
                reader)
        )
        // When the key was absent, the object keeps the request_header its own initialisation gave
        // it, since that value is assigned back to itself.
        result.request_header = requestHeader ?: result.request_header
        return result
    }

    override fun toJson(writer: JsonWriter, value_: DeregisterRequestPayload?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // device_id is written first and request_header second, so output order does not depend on
        // the order keys were read.
        writer.beginObject()
        writer.name("device_id")
        stringAdapter.toJson(writer, value_.deviceIdVal)
        writer.name("request_header")
        mutableMapAdapter.toJson(writer, value_.request_header)
        writer.endObject()
    }
}
