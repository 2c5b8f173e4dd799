/*
 * Reads and writes `ResetEvent` as a flat JSON object with Moshi. `fromJson` maps each known key
 * to a typed local and clears one bit per field in a mask. It then either calls the public
 * constructor directly or calls the synthetic defaults constructor through reflection, depending
 * on that mask. `toJson` writes every property under its JSON name in a fixed order. The only
 * state shared between calls is the cached reflective constructor.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ResetEventJsonAdapter(moshi: Moshi) : JsonAdapter<ResetEvent>() {
    /**
     * The index of each name here is the branch number that `selectName` returns in `fromJson`, so
     * this list and the `when` branches must keep the same order. A key not in the list yields -1.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("reset_type", "event", "uuid", "timestamp", "user_id", "application_state", "device_type", "operating_system", "bearer", "device_id", "external_device_id", "device_created", "user_created", "client_version", "platform")

    /**
     * One Int adapter serves every Int field, not only `resetType`. The `String` and `Long`
     * adapters below are shared across their fields in the same way.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(), "resetType")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "uuid")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.java, emptySet(),
        "timestamp")

    /**
     * Only `external_device_id` is read through this adapter, so it is the single field where a
     * JSON null is accepted rather than rejected.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java, emptySet(),
        "externalDeviceId")

    /**
     * Starts null and is filled on the first decode that needs defaults, then reused. Two threads
     * racing here would each look up the same constructor, and either result can be stored.
     */
    @Volatile
    private var constructorRef: Constructor<ResetEvent>? = null

    override fun toString(): String {
        return StringBuilder(32).append("GeneratedJsonAdapter(").append("ResetEvent").append(')').toString()
    }

    /**
     * Needs the reader to be at the start of an object, and consumes the whole object. Fields may
     * arrive in any order; a repeated key overwrites the earlier value.
     */
    override fun fromJson(reader: JsonReader): ResetEvent? {
        var initialEvent = 0
        reader.beginObject()
        // Starts with every bit set, and each decoded defaulted field clears its bit. A bit that
        // stays set tells the defaults constructor to use the property's default value for that
        // parameter.
        var mask0 = -1
        var resetType: Int? = null
        // For any field whose mask bit is still set, the defaults constructor ignores the values
        // passed here, so these initial zeros and nulls never reach the object.
        var event: Int? = initialEvent
        var uuid: String? = null
        var timestamp: Long? = 0L
        var userId: String? = null
        var appState: Int? = 0
        var deviceType: String? = null
        var os: String? = null
        var bearer: Int? = 0
        var deviceId: String? = null
        var externalDeviceId: String? = null
        var deviceCreated: Long? = 0L
        var userCreated: Long? = 0L
        var clientVersion: String? = null
        var platform: Int? = 0
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both the name and its whole value, including any nested object or array, are
                    // consumed so the loop stays aligned on the next key.
                    reader.skipValue()
                }
                0 -> {
                    // `resetType` has no mask bit, because it has no default. Its presence is
                    // checked only after the object ends.
                    resetType = intAdapter.fromJson(reader)
                    if (resetType == null) {
                        // An explicit JSON null for a non-null field fails at once with a
                        // `JsonDataException` naming both the property and its JSON key.
                        throw Util.unexpectedNull("resetType", "reset_type", reader)
                    }
                }
                1 -> {
                    event = intAdapter.fromJson(reader)
                    if (event == null) {
                        throw Util.unexpectedNull("event", "event", reader)
                    }

                    // Bits follow constructor parameter positions: bit 0 is `resetType` and bit 1
                    // is `event`. Bit 2 belongs to a String parameter that has no JSON key, which
                    // is why `uuid` clears bit 3.
                    mask0 = mask0 and 0x00000002.inv()
                }
                2 -> {
                    uuid = stringAdapter.fromJson(reader)
                    if (uuid == null) {
                        throw Util.unexpectedNull("uuid", "uuid", reader)
                    }

                    mask0 = mask0 and 0x00000008.inv()
                }
                3 -> {
                    timestamp = longAdapter.fromJson(reader)
                    if (timestamp == null) {
                        throw Util.unexpectedNull("timestamp", "timestamp", reader)
                    }

                    mask0 = mask0 and 0x00000010.inv()
                }
                4 -> {
                    userId = stringAdapter.fromJson(reader)
                    if (userId == null) {
                        throw Util.unexpectedNull("userId", "user_id", reader)
                    }

                    mask0 = mask0 and 0x00000020.inv()
                }
                5 -> {
                    appState = intAdapter.fromJson(reader)
                    if (appState == null) {
                        throw Util.unexpectedNull("appState", "application_state",
                            reader)
                    }

                    mask0 = mask0 and 0x00000040.inv()
                }
                6 -> {
                    deviceType = stringAdapter.fromJson(reader)
                    if (deviceType == null) {
                        throw Util.unexpectedNull("deviceType", "device_type", reader)
                    }

                    mask0 = mask0 and 0x00000080.inv()
                }
                7 -> {
                    os = stringAdapter.fromJson(reader)
                    if (os == null) {
                        throw Util.unexpectedNull("os", "operating_system", reader)
                    }

                    mask0 = mask0 and 0x00000100.inv()
                }
                8 -> {
                    bearer = intAdapter.fromJson(reader)
                    if (bearer == null) {
                        throw Util.unexpectedNull("bearer", "bearer", reader)
                    }

                    mask0 = mask0 and 0x00000200.inv()
                }
                9 -> {
                    deviceId = stringAdapter.fromJson(reader)
                    if (deviceId == null) {
                        throw Util.unexpectedNull("deviceId", "device_id", reader)
                    }

                    mask0 = mask0 and 0x00000400.inv()
                }
                10 -> {
                    // No null check here, but the bit is still cleared, so an explicit null
                    // overrides whatever default the property has.
                    externalDeviceId = nullableStringAdapter.fromJson(reader)

                    mask0 = mask0 and 0x00000800.inv()
                }
                11 -> {
                    deviceCreated = longAdapter.fromJson(reader)
                    if (deviceCreated == null) {
                        throw Util.unexpectedNull("deviceCreated", "device_created",
                            reader)
                    }

                    mask0 = mask0 and 0x00001000.inv()
                }
                12 -> {
                    userCreated = longAdapter.fromJson(reader)
                    if (userCreated == null) {
                        throw Util.unexpectedNull("userCreated", "user_created", reader)
                    }

                    mask0 = mask0 and 0x00002000.inv()
                }
                13 -> {
                    clientVersion = stringAdapter.fromJson(reader)
                    if (clientVersion == null) {
                        throw Util.unexpectedNull("clientVersion", "client_version",
                            reader)
                    }

                    mask0 = mask0 and 0x00004000.inv()
                }
                14 -> {
                    platform = intAdapter.fromJson(reader)
                    if (platform == null) {
                        throw Util.unexpectedNull("platform", "platform", reader)
                    }

                    mask0 = mask0 and 0x00008000.inv()
                }
            }
        }
        reader.endObject()
        // The value 0xFFFF0005 means bits 1 and 3 to 15 are all cleared, so every defaulted field
        // was present. For example, an object missing only `platform` leaves 0xFFFF8005 and takes
        // the reflective path so that `platform` gets its default.
        if (mask0 == 0xFFFF0005.toInt()) {
            // All serialized parameters with defaults are assigned.
            if (resetType == null) {
                throw Util.missingProperty("resetType", "reset_type", reader)
            }

            // The `!!` assertions hold here because every cleared bit means its branch stored a
            // non-null value. The parameter without a JSON key is left to its default by this
            // call.
            return ResetEvent(
                resetType = resetType,
                event = event!!,
                uuid = uuid!!,
                timestamp = timestamp!!,
                userId = userId!!,
                appState = appState!!,
                deviceType = deviceType!!,
                os = os!!,
                bearer = bearer!!,
                deviceId = deviceId!!,
                externalDeviceId = externalDeviceId,
                deviceCreated = deviceCreated!!,
                userCreated = userCreated!!,
                clientVersion = clientVersion!!,
                platform = platform!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor.
            @Suppress("UNCHECKED_CAST")
            var localConstructor: Constructor<ResetEvent>? = this.constructorRef
            // The signature lists the 16 constructor parameters in declaration order, then an Int
            // for the mask, then the marker type that identifies the synthetic overload.
            if (localConstructor == null) {
                localConstructor = ResetEvent::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, String::class.java, String::class.java, Long::class.javaPrimitiveType,
                    String::class.java, Int::class.javaPrimitiveType, String::class.java, String::class.java,
                    Int::class.javaPrimitiveType, String::class.java, String::class.java, Long::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructor
            }
            // An absent `reset_type` is reported as a missing property, whereas an explicit null
            // was rejected earlier as an unexpected null.
            if (resetType == null) {
                throw Util.missingProperty("resetType", "reset_type", reader)
            }

            // Arguments follow the signature exactly. The third slot is null because that
            // parameter has no JSON key and bit 2 stays set. The last two slots are the mask and a
            // null marker.
            return localConstructor.newInstance(resetType,
                event,
                null,
                uuid,
                timestamp,
                userId,
                appState,
                deviceType,
                os,
                bearer,
                deviceId,
                externalDeviceId,
                deviceCreated,
                userCreated,
                clientVersion,
                platform,
                mask0,
                null
            )
        }
    }

    /**
     * A null value is refused instead of being written as JSON null. Every property is written on
     * every call, so the output keys match the names read by `fromJson`.
     */
    override fun toJson(writer: JsonWriter, value_: ResetEvent?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("reset_type")
        intAdapter.toJson(writer,
            value_.resetType)
        writer.name("event")
        intAdapter.toJson(writer,
            value_.event)
        writer.name("uuid")
        stringAdapter.toJson(writer,
            value_.uuid)
        writer.name("timestamp")
        longAdapter.toJson(writer,
            value_.timestamp)
        writer.name("user_id")
        stringAdapter.toJson(writer,
            value_.userId)
        writer.name("application_state")
        intAdapter.toJson(writer,
            value_.appState)
        writer.name("device_type")
        stringAdapter.toJson(writer,
            value_.deviceType)
        writer.name("operating_system")
        stringAdapter.toJson(writer,
            value_.os)
        writer.name("bearer")
        intAdapter.toJson(writer,
            value_.bearer)
        writer.name("device_id")
        stringAdapter.toJson(writer,
            value_.deviceId)
        writer.name("external_device_id")
        // A null external device id is passed to the writer as null. Whether the key then appears
        // depends on the writer's `serializeNulls` setting.
        nullableStringAdapter.toJson(writer,
            value_.externalDeviceId)
        writer.name("device_created")
        longAdapter.toJson(writer,
            value_.deviceCreated)
        writer.name("user_created")
        longAdapter.toJson(writer,
            value_.userCreated)
        writer.name("client_version")
        stringAdapter.toJson(writer,
            value_.clientVersion)
        writer.name("platform")
        intAdapter.toJson(writer,
            value_.platform)
        writer.endObject()
    }
}
