/*
 * Converts RegisterPushRequestPayload to and from JSON with Moshi, handling the push registration
 * object and a free-form request_header map through adapters built once at construction. fromJson
 * collects both keys in any order and passes push_registration to the constructor. It then assigns
 * request_header onto the new instance, keeping the instance's own value when the key is absent.
 * toJson writes both keys, push_registration first.
 */
package com.briridor.common.comms.data

import com.briridor.common.comms.PushRegistrationData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class RegisterPushRequestPayloadJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RegisterPushRequestPayload>() {
    private val options: JsonReader.Options = JsonReader.Options.of("push_registration", "request_header")

    private val pushRegistrationDataAdapter: JsonAdapter<PushRegistrationData> =
            moshi.adapter(PushRegistrationData::class.java, emptySet(), "pushRegistrationData")

    /**
     * request_header is read as a generic String-to-Any map, so each value comes back as whatever
     * Moshi's object adapter produces for its JSON type rather than as a typed field.
     */
    private val requestHeaderAdapter: JsonAdapter<MutableMap<String, Any>> =
            moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java, Any::class.java), emptySet(),
            "request_header")

    override fun toString(): String = buildString(48) {
        append("GeneratedJsonAdapter(").append("RegisterPushRequestPayload").append(')')
    }

    override fun fromJson(reader: JsonReader): RegisterPushRequestPayload {
        var pushRegistrationData: PushRegistrationData? = null
        var requestHeader: MutableMap<String, Any>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> pushRegistrationData = pushRegistrationDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pushRegistrationData",
                        "push_registration", reader)
                // An explicit null request_header is rejected here, while a missing one is
                // tolerated when the object is built below.
                1 -> requestHeader = requestHeaderAdapter.fromJson(reader) ?: throw Util.unexpectedNull("request_header",
                        "request_header", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Only push_registration goes through the constructor. request_header is a mutable
        // property set afterwards, so leaving it out of the JSON keeps whatever value the new
        // object already holds.
        return RegisterPushRequestPayload(
                pushRegistrationData = pushRegistrationData ?: throw Util.missingProperty("pushRegistrationData", "push_registration",
                        reader)
        ).let {
            it.request_header = requestHeader ?: it.request_header
            it
        }
    }

    override fun toJson(writer: JsonWriter, value_: RegisterPushRequestPayload?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("push_registration")
        pushRegistrationDataAdapter.toJson(writer, value_.pushRegistrationData)
        writer.name("request_header")
        requestHeaderAdapter.toJson(writer, value_.request_header)
        writer.endObject()
    }
}
