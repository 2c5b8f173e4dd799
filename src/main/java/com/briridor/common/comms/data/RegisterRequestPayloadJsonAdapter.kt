/*
 * Converts RegisterRequestPayload to and from JSON with Moshi, building the object through its
 * no-argument constructor and then assigning each property the JSON supplied. Nickname and push
 * registration are nullable, so separate flags record whether their keys appeared at all. This
 * lets an explicit null overwrite the default while an absent key leaves it alone. Action and
 * request_header reject null and fall back to the constructor's value when missing. toJson writes
 * all four keys in a fixed order.
 */
package com.briridor.common.comms.data

import com.briridor.common.comms.PushRegistrationData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class RegisterRequestPayloadJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RegisterRequestPayload>() {
    private val options: JsonReader.Options = JsonReader.Options.of("nick_name", "action", "push_registration",
            "request_header")

    private val nicknameAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "nickname")

    private val actionAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "action")

    private val pushRegAdapter: JsonAdapter<PushRegistrationData?> =
            moshi.adapter(PushRegistrationData::class.java, emptySet(), "pushReg")

    private val requestHeaderAdapter: JsonAdapter<MutableMap<String, Any>> =
            moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java, Any::class.java), emptySet(),
            "request_header")

    @Volatile
    private var constructorRef: Constructor<RegisterRequestPayload>? = null

    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("RegisterRequestPayload").append(')')
    }

    override fun fromJson(reader: JsonReader): RegisterRequestPayload {
        var nickname: String? = null
        var action: String? = null
        var pushReg: PushRegistrationData? = null
        var requestHeader: MutableMap<String, Any>? = null
        // These flags tell "key absent" apart from "key present with null", because both cases
        // leave the value variable null.
        var nicknameSet = false
        var pushRegSet = false
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    nickname = nicknameAdapter.fromJson(reader)
                    nicknameSet = true
                }
                // action must be non-null when present: {"action":null} throws unexpectedNull,
                // while leaving action out keeps the constructor's value.
                1 -> action = actionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("action", "action", reader)
                2 -> {
                    pushReg = pushRegAdapter.fromJson(reader)
                    pushRegSet = true
                }
                // As with action, a null map is rejected, but a missing request_header falls back
                // to the instance's default below.
                3 -> requestHeader = requestHeaderAdapter.fromJson(reader) ?: throw Util.unexpectedNull("request_header",
                        "request_header", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Defaults come from the no-argument constructor, and only keys seen in the loop replace
        // them. For example, {"nick_name":null} sets nickname to null but leaves pushReg, action
        // and request_header at their defaults.
        return RegisterRequestPayload().let {
            if (nicknameSet) {
                it.nickname = nickname
            }
            it.action = action ?: it.action
            if (pushRegSet) {
                it.pushReg = pushReg
            }
            it.request_header = requestHeader ?: it.request_header
            it
        }
    }

    override fun toJson(writer: JsonWriter, value_: RegisterRequestPayload?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("nick_name")
        nicknameAdapter.toJson(writer, value_.nickname)
        writer.name("action")
        actionAdapter.toJson(writer, value_.action)
        writer.name("push_registration")
        pushRegAdapter.toJson(writer, value_.pushReg)
        writer.name("request_header")
        requestHeaderAdapter.toJson(writer, value_.request_header)
        writer.endObject()
    }
}
