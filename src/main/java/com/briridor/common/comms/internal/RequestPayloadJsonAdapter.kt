/*
 * Converts a RequestPayload to and from a JSON object whose only recognised key is request_header,
 * handing the header's contents to Moshi's adapter for a String-to-Any map. Reading walks the
 * object key by key and skips unknown keys, while writing always emits that one key.
 */
package com.briridor.common.comms.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class RequestPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<RequestPayload>() {
    /**
     * selectName returns 0 for request_header and -1 for any other key, so a name added here needs
     * a matching branch in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("request_header")

    private val mutableMapOfStringAnyAdapter: JsonAdapter<MutableMap<String, Any>> =
            moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java, Any::class.java), emptySet(),
                    "request_header")

    /**
     * The capacity of 36 is exactly the length of GeneratedJsonAdapter(RequestPayload): 21 + 14 +
     * 1 characters.
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("RequestPayload").append(')')
    }

    override fun fromJson(reader: JsonReader): RequestPayload {
        reader.beginObject()
        var requestHeader: MutableMap<String, Any>? = null
        while (reader.hasNext()) {
            // selectName does not consume an unknown name, so the -1 branch must skip both the
            // name and its value before hasNext runs again.
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null header is rejected rather than stored, and a repeated key
                    // overwrites the earlier map.
                    requestHeader = mutableMapOfStringAnyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("request_header",
                            "request_header", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return RequestPayload().apply {
            // When the key is absent, whatever value RequestPayload's own constructor set is kept.
            request_header = requestHeader ?: this.request_header
        }
    }

    override fun toJson(writer: JsonWriter, value: RequestPayload?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("request_header")
        mutableMapOfStringAnyAdapter.toJson(writer, value.request_header)
        writer.endObject()
    }
}
