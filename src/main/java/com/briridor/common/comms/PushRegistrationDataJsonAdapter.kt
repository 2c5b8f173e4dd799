package com.briridor.common.comms

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Reads a PushRegistrationData object with "service" and "token" string fields, and writes both
 * fields back.
 */
class PushRegistrationDataJsonAdapter(moshi: Moshi) : JsonAdapter<PushRegistrationData>() {
    private val options: JsonReader.Options = JsonReader.Options.of("service", "token")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "service")

    override fun toString(): String = buildString(42) {
            append("GeneratedJsonAdapter("); append("PushRegistrationData"); append(')') }

    override fun fromJson(reader: JsonReader): PushRegistrationData {
        var localService: String? = null
        var localToken: String? = null
        // Starts with every bit set; each field read clears its own bit, so any bit still set
        // marks a parameter missing from the JSON.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // localService
                    localService = stringAdapter.fromJson(reader) ?: throw
                            // A JSON null for a field throws instead of falling back to a default.
                            Util.unexpectedNull("service", "service", reader)
                    // Clear the bit for the first constructor parameter.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    // localToken
                    localToken = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("token", "token", reader)
                    // Clear the bit for the second constructor parameter.
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown keys are skipped, so extra fields in the payload don't fail parsing.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffffc has only the two low bits cleared, meaning both fields were read.
        return if (mask0 == 0xfffffffc.toInt()) {
            // All parameters are present, so the primary constructor can be used directly.
            @Suppress("UNCHECKED_CAST") PushRegistrationData(
                localService!! as kotlin.String,
                localToken!! as kotlin.String)
        } else {
            // Cached after the first lookup. Two threads racing here at worst each look it up
            // once.
            val localConstructor: Constructor<PushRegistrationData> = this.constructorRef ?:
                    PushRegistrationData::class.java.getDeclaredConstructor(kotlin.String::class.java,
                    kotlin.String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }

            // The set bits in mask0 tell this constructor which parameters to take from their
            // defaults.
            localConstructor.newInstance(
                localService,
                localToken,
                mask0,
                /* DefaultConstructorMarker */ null)
        }
    }
    @Volatile
    private var constructorRef: Constructor<PushRegistrationData>? = null

    override fun toJson(writer: JsonWriter, value_: PushRegistrationData?) {
        if (value_ == null) {
            // Wrapping with nullSafe() writes a JSON null instead of throwing here.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("service")
        stringAdapter.toJson(writer, value_.service)
        writer.name("token")
        stringAdapter.toJson(writer, value_.token)
        writer.endObject()
    }
}
