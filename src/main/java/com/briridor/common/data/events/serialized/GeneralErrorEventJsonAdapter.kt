/*
 * Converts between a GeneralErrorEvent and a JSON object with snake_case keys. fromJson matches
 * each key against the options table, keeps values in locals and clears one bit of mask0 for each
 * defaulted constructor parameter it reads. It then calls the primary constructor directly when
 * all of those parameters were seen. Otherwise it falls back to Kotlin's synthetic defaults
 * constructor, which is found once by reflection and cached in constructorRef. toJson writes the
 * properties back under the same keys, in the same order, through the same per-type adapters taken
 * from the Moshi instance.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GeneralErrorEventJsonAdapter(moshi: Moshi) : JsonAdapter<GeneralErrorEvent>() {
    /**
     * selectName returns a key's position in this list, so the order here must match the when
     * branches in fromJson; for example "uuid" is index 8 and "platform" is index 20.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("source_file", "source_line", "error_code", "error_message", "sub_error_code", "sub_error_message", "event_instances", "event", "uuid", "timestamp", "user_id", "application_state", "device_type", "operating_system", "bearer", "device_id", "external_device_id", "device_created", "user_created", "client_version", "platform")
    /**
     * The nullable and non-null String adapters are built the same way; they differ only in use,
     * since fromJson throws unexpectedNull when a non-null one yields null.
     */
    private val nullableStringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "sourceFile")
    /**
     * The boxed Int type lets sourceLine and subErrorCode hold null, while intAdapter below uses
     * the primitive type for fields that must be present.
     */
    private val nullableIntAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaObjectType, emptySet(), "sourceLine")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "errorCode")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "uuid")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "timestamp")
    /**
     * Holds the reflective defaults constructor after its first lookup. Concurrent first calls may
     * each look it up; every stored value is the same constructor, so the last write wins without
     * effect.
     */
    @Volatile
    private var constructorRef: Constructor<GeneralErrorEvent>? = null
    override fun toString(): String {
        // The capacity of 39 is the exact length of "GeneratedJsonAdapter(" (21) plus
        // "GeneralErrorEvent" (17) plus ")" (1).
        val sb = StringBuilder(39)
        sb.append("GeneratedJsonAdapter(").append("GeneralErrorEvent").append(')')
        return sb.toString()
    }

    /**
     * A key that appears twice overwrites the earlier value, and its mask bit stays cleared. An
     * explicit JSON null for a nullable key is passed on as null rather than replaced by the
     * constructor's default.
     */
    override fun fromJson(reader: JsonReader): GeneralErrorEvent {
        var sourceFile: String? = null
        var sourceLine: Int? = null
        var errorCode: Int? = null
        var errorMessage: String? = null
        var subErrorCode: Int? = null
        var subErrorMessage: String? = null
        // These zero starting values never reach the object when their key is absent, because
        // their mask bit stays set and the defaults constructor then uses the declared default
        // instead.
        var eventDataInstances: Int = 0
        var event: Int = 0
        var uuid: String? = null
        var timestamp: Long = 0L
        var userId: String? = null
        var appState: Int = 0
        var deviceType: String? = null
        var osVersion: String? = null
        var bearer: Int = 0
        var deviceId: String? = null
        var externalDeviceId: String? = null
        var deviceCreated: Long = 0L
        var userCreated: Long = 0L
        var clientVersion: String? = null
        var platform: Int = 0
        // Each cleared bit marks a defaulted constructor parameter that was read from the JSON
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are consumed together with their values, so extra fields in the
                    // input are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    sourceFile = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    sourceLine = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    // errorCode takes no mask bit: it has no default, and its absence is caught
                    // after the loop by missingProperty.
                    errorCode = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("errorCode", "error_code", reader)
                }
                3 -> {
                    errorMessage = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    subErrorCode = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    subErrorMessage = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    eventDataInstances = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventDataInstances", "event_instances", reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    event = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("event", "event", reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    // uuid is option 8 but clears bit 9, because bit 8 is reserved for eventData,
                    // which has no JSON key and is never cleared.
                    uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uuid", "uuid", reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                9 -> {
                    timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp", "timestamp", reader)
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                10 -> {
                    userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id", reader)
                    mask0 = mask0 and 0xfffff7ff.toInt()
                }
                11 -> {
                    appState = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appState", "application_state", reader)
                    mask0 = mask0 and 0xffffefff.toInt()
                }
                12 -> {
                    deviceType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceType", "device_type", reader)
                    mask0 = mask0 and 0xffffdfff.toInt()
                }
                13 -> {
                    osVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("os", "operating_system", reader)
                    mask0 = mask0 and 0xffffbfff.toInt()
                }
                14 -> {
                    bearer = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bearer", "bearer", reader)
                    mask0 = mask0 and 0xffff7fff.toInt()
                }
                15 -> {
                    deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceId", "device_id", reader)
                    mask0 = mask0 and 0xfffeffff.toInt()
                }
                16 -> {
                    externalDeviceId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffdffff.toInt()
                }
                17 -> {
                    deviceCreated = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceCreated", "device_created", reader)
                    mask0 = mask0 and 0xfffbffff.toInt()
                }
                18 -> {
                    userCreated = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userCreated", "user_created", reader)
                    mask0 = mask0 and 0xfff7ffff.toInt()
                }
                19 -> {
                    clientVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("clientVersion", "client_version", reader)
                    mask0 = mask0 and 0xffefffff.toInt()
                }
                20 -> {
                    platform = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("platform", "platform", reader)
                    mask0 = mask0 and 0xffdfffff.toInt()
                }
            }
        }
        // This throws if the object was not fully consumed, so fromJson only ever returns for a
        // well-formed object.
        reader.endObject()
        // Every defaulted parameter except eventData was present, so the primary constructor can be used
        if (mask0 == 0xffc00104.toInt()) {
            // The `as String` casts succeed here because the matching mask means each of these
            // keys was read, and a null value would already have thrown unexpectedNull.
            return GeneralErrorEvent (
                    sourceFile = sourceFile,
                    sourceLine = sourceLine,
                    errorCode = errorCode ?: throw Util.missingProperty("errorCode", "error_code", reader),
                    errorMessage = errorMessage,
                    subErrorCode = subErrorCode,
                    subErrorMessage = subErrorMessage,
                    eventDataInstances = eventDataInstances,
                    event = event,
                    uuid = uuid as String,
                    timestamp = timestamp,
                    userId = userId as String,
                    appState = appState,
                    deviceType = deviceType as String,
                    os = osVersion as String,
                    bearer = bearer,
                    deviceId = deviceId as String,
                    externalDeviceId = externalDeviceId,
                    deviceCreated = deviceCreated,
                    userCreated = userCreated,
                    clientVersion = clientVersion as String,
                    platform = platform
            )
        } else {
            @Suppress("UNCHECKED_CAST")
            var localConstructorRef = this.constructorRef
            // The parameter list mirrors the constructor's 22 parameters, then the int mask and
            // the DefaultConstructorMarker that Kotlin appends to its synthetic defaults
            // constructor.
            if (localConstructorRef == null) {
                @Suppress("UNCHECKED_CAST")
                localConstructorRef = GeneralErrorEvent::class.java.getDeclaredConstructor(String::class.java, Int::class.javaObjectType, Int::class.javaPrimitiveType, String::class.java, Int::class.javaObjectType, String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java, String::class.java, Long::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType, String::class.java, String::class.java, Int::class.javaPrimitiveType, String::class.java, String::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructorRef
            }
            // The null in the ninth slot fills eventData, whose bit 8 is still set so its default
            // applies. Missing non-null Strings also arrive as null, which the constructor
            // replaces with their defaults, while errorCode is still checked for presence before
            // the call.
            return localConstructorRef.newInstance(*arrayOf(
                    sourceFile,
                    sourceLine,
                    errorCode ?: throw Util.missingProperty("errorCode", "error_code", reader),
                    errorMessage,
                    subErrorCode,
                    subErrorMessage,
                    eventDataInstances,
                    event,
                    null,
                    uuid,
                    timestamp,
                    userId,
                    appState,
                    deviceType,
                    osVersion,
                    bearer,
                    deviceId,
                    externalDeviceId,
                    deviceCreated,
                    userCreated,
                    clientVersion,
                    platform,
                    mask0,
                    /* DefaultConstructorMarker */ null))
        }
    }

    /**
     * Only a non-null event is accepted, and eventData is never written. A value written and read
     * back therefore gets eventData's default.
     */
    override fun toJson(writer: JsonWriter, value_: GeneralErrorEvent?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is named whether or not its value is null. The null-safe adapters emit JSON
        // null, and Moshi's JsonWriter then keeps or drops that key depending on its
        // serializeNulls setting.
        writer.beginObject()
        writer.name("source_file")
        nullableStringAdapter.toJson(writer, value_.sourceFile)
        writer.name("source_line")
        nullableIntAdapter.toJson(writer, value_.sourceLine)
        writer.name("error_code")
        intAdapter.toJson(writer, value_.errorCode)
        writer.name("error_message")
        nullableStringAdapter.toJson(writer, value_.errorMessage)
        writer.name("sub_error_code")
        nullableIntAdapter.toJson(writer, value_.subErrorCode)
        writer.name("sub_error_message")
        nullableStringAdapter.toJson(writer, value_.subErrorMessage)
        writer.name("event_instances")
        intAdapter.toJson(writer, value_.eventDataInstances)
        writer.name("event")
        intAdapter.toJson(writer, value_.event)
        writer.name("uuid")
        stringAdapter.toJson(writer, value_.uuid)
        writer.name("timestamp")
        longAdapter.toJson(writer, value_.timestamp)
        writer.name("user_id")
        stringAdapter.toJson(writer, value_.userId)
        writer.name("application_state")
        intAdapter.toJson(writer, value_.appState)
        writer.name("device_type")
        stringAdapter.toJson(writer, value_.deviceType)
        writer.name("operating_system")
        // The os property is written under "operating_system", the same key fromJson reads into
        // osVersion.
        stringAdapter.toJson(writer, value_.os)
        writer.name("bearer")
        intAdapter.toJson(writer, value_.bearer)
        writer.name("device_id")
        stringAdapter.toJson(writer, value_.deviceId)
        writer.name("external_device_id")
        nullableStringAdapter.toJson(writer, value_.externalDeviceId)
        writer.name("device_created")
        longAdapter.toJson(writer, value_.deviceCreated)
        writer.name("user_created")
        longAdapter.toJson(writer, value_.userCreated)
        writer.name("client_version")
        stringAdapter.toJson(writer, value_.clientVersion)
        writer.name("platform")
        intAdapter.toJson(writer, value_.platform)
        writer.endObject()
    }
}
