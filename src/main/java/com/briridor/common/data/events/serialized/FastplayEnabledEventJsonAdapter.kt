/*
 * Converts FastplayEnabledEvent objects to and from JSON objects with snake_case keys, using
 * Moshi. fromJson matches each key against a fixed options table and hands the value to a shared
 * per-type adapter. It also records in a bitmask which defaulted constructor parameters were
 * present. When all of them were present it calls the constructor directly. Otherwise it calls the
 * mask-taking constructor variant, which applies Kotlin defaults for the rest and is looked up by
 * reflection once and cached. toJson writes the 18 keys back in a fixed order.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

// THIS FILE IS AUTO GENERATED
@Suppress(
    "DEPRECATION", 
    "UNCHECKED_CAST", 
    "unused"
)
/**
 * Built with a Moshi instance, from which all five value adapters are resolved once, when the
 * adapter is constructed.
 */
class FastplayEnabledEventJsonAdapter(moshi: Moshi) :
        JsonAdapter<FastplayEnabledEvent>() {
    /**
     * The order of names here fixes the indices that selectName returns in fromJson, so reordering
     * or inserting a name means renumbering the when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("asset_id", "asset_uuid",
            "cache_size", "enable_time", "event", "uuid", "timestamp", "user_id", "application_state",
            "device_type", "operating_system", "bearer", "device_id", "external_device_id",
            "device_created", "user_created", "client_version", "platform")

    /**
     * One adapter per value type is shared by every property of that type. The last argument only
     * names a property for error messages. A null result is turned into unexpectedNull at each
     * call site.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "assetId")

    /**
     * Used for asset_uuid and external_device_id, the two string keys whose values may be JSON
     * null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "assetUuid")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
            emptySet(), "cacheSize")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
            emptySet(), "enableTime")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "event")

    @Volatile
    private var constructorRef: Constructor<FastplayEnabledEvent>? = null

    override fun toString(): String = "GeneratedJsonAdapter(FastplayEnabledEvent)"

    /**
     * Reads one JSON object. Unknown keys are skipped, while a JSON null for a non-nullable key or
     * a missing required key throws instead of producing a partial event.
     */
    override fun fromJson(reader: JsonReader): FastplayEnabledEvent {
        var assetId: String? = null
        var assetUuid: String? = null
        var cacheSize: Long? = null
        var enableTime: Double? = null
        // Defaulted parameters start at placeholder values. While their mask bit stays set, the
        // mask-taking constructor ignores the passed value and applies the declared default
        // instead.
        var event: Int? = 0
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
        // Each cleared bit marks a defaulted constructor parameter that was read from the JSON
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the position of a matched key in options, or -1 for an unknown
            // key. A repeated key is read again, and its later value wins.
            when (reader.selectName(options)) {
            // assetId, cacheSize and enableTime have no mask bit. A JSON null fails here, and an
            // absent key fails later with missingProperty.
            0 -> assetId = stringAdapter.fromJson(reader) ?: 
                    throw Util.unexpectedNull("assetId", "asset_id", reader)
            1 -> assetUuid = nullableStringAdapter.fromJson(reader)
            2 -> cacheSize = longAdapter.fromJson(reader) ?: 
                    throw Util.unexpectedNull("cacheSize", "cache_size", reader)
            3 -> enableTime = doubleAdapter.fromJson(reader) ?: 
                    throw Util.unexpectedNull("enableTime", "enable_time", reader)
            4 -> {
                event = intAdapter.fromJson(reader) ?: 
                        throw Util.unexpectedNull("event", "event", reader)
                // Bit positions follow constructor parameter positions. event is parameter 4, so
                // its bit is 0x10, and bit 0x20 belongs to the sixth parameter, which no key
                // fills.
                mask0 = mask0 and 0x10.inv()
            }
            5 -> {
                uuid = stringAdapter.fromJson(reader) ?: 
                        throw Util.unexpectedNull("uuid", "uuid", reader)
                mask0 = mask0 and 0x40.inv()
            }
            6 -> {
                timestamp = longAdapter.fromJson(reader) ?: 
                        throw Util.unexpectedNull("timestamp", "timestamp", reader)
                mask0 = mask0 and 0x80.inv()
            }
            7 -> {
                userId = stringAdapter.fromJson(reader) ?: 
                        throw Util.unexpectedNull("userId", "user_id", reader)
                mask0 = mask0 and 0x100.inv()
            }
            8 -> {
                appState = intAdapter.fromJson(reader) ?: 
                        throw Util.unexpectedNull("appState", "application_state", reader)
                mask0 = mask0 and 0x200.inv()
            }
            9 -> {
                deviceType = stringAdapter.fromJson(reader) ?: 
                        throw Util.unexpectedNull("deviceType", "device_type", reader)
                mask0 = mask0 and 0x400.inv()
            }
            10 -> {
                os = stringAdapter.fromJson(reader) ?: 
                        throw Util.unexpectedNull("os", "operating_system", reader)
                mask0 = mask0 and 0x800.inv()
            }
            11 -> {
                bearer = intAdapter.fromJson(reader) ?: 
                        throw Util.unexpectedNull("bearer", "bearer", reader)
                mask0 = mask0 and 0x1000.inv()
            }
            12 -> {
                deviceId = stringAdapter.fromJson(reader) ?: 
                        throw Util.unexpectedNull("deviceId", "device_id", reader)
                mask0 = mask0 and 0x2000.inv()
            }
            13 -> {
                // An explicit JSON null is accepted and still clears the bit, so null replaces the
                // default. Only a missing key keeps the default.
                externalDeviceId = nullableStringAdapter.fromJson(reader)
                mask0 = mask0 and 0x4000.inv()
            }
            14 -> {
                deviceCreated = longAdapter.fromJson(reader) ?: 
                        throw Util.unexpectedNull("deviceCreated", "device_created", reader)
                mask0 = mask0 and 0x8000.inv()
            }
            15 -> {
                userCreated = longAdapter.fromJson(reader) ?: 
                        throw Util.unexpectedNull("userCreated", "user_created", reader)
                mask0 = mask0 and 0x10000.inv()
            }
            16 -> {
                clientVersion = stringAdapter.fromJson(reader) ?: 
                        throw Util.unexpectedNull("clientVersion", "client_version", reader)
                mask0 = mask0 and 0x20000.inv()
            }
            17 -> {
                platform = intAdapter.fromJson(reader) ?: 
                        throw Util.unexpectedNull("platform", "platform", reader)
                mask0 = mask0 and 0x40000.inv()
            }
            -1 -> {
                // Moshi leaves an unmatched name unread, so the name must be skipped before its
                // value.
                reader.skipName()
                reader.skipValue()
            }
            }
        }
        reader.endObject()
        // Worked value: bits 0 through 18 span 0x7FFFF, and clearing 0x10 plus 0x40 through
        // 0x40000 removes 524240, giving -1 - 524240 = -524241. Among the low 19 bits only 0x20
        // then remains set, and 0x20 is never cleared.
        if (mask0 == -524241) {
            // Every defaulted parameter except type was read, so the constructor can be called directly
            return FastplayEnabledEvent(
                assetId = assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                assetUuid = assetUuid,
                cacheSize = cacheSize ?: throw Util.missingProperty("cacheSize", "cache_size", reader),
                enableTime = enableTime ?: throw Util.missingProperty("enableTime", "enable_time", reader),
                event = event as Int,
                uuid = uuid as String,
                timestamp = timestamp as Long,
                userId = userId as String,
                appState = appState as Int,
                deviceType = deviceType as String,
                os = os as String,
                bearer = bearer as Int,
                deviceId = deviceId as String,
                externalDeviceId = externalDeviceId,
                deviceCreated = deviceCreated as Long,
                userCreated = userCreated as Long,
                clientVersion = clientVersion as String,
                platform = platform as Int
            )
        }
        // Reaching this point means at least one defaulted key was missing. Kotlin generates a
        // synthetic constructor taking all 19 parameters, an Int mask and a
        // DefaultConstructorMarker. It is found by reflection on first use and reused afterwards.
        val localConstructor: Constructor<FastplayEnabledEvent> = this.constructorRef
                ?: FastplayEnabledEvent::class.java.getDeclaredConstructor(String::class.java,
                        String::class.java, Long::class.javaPrimitiveType, Double::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType, String::class.java, String::class.java,
                        Long::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
                        String::class.java, String::class.java, Int::class.javaPrimitiveType,
                        String::class.java, String::class.java, Long::class.javaPrimitiveType,
                        Long::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                        .also { this.constructorRef = it }
        // The null after event fills the sixth parameter, whose bit is always set, so its default
        // applies. The trailing null is the marker argument. Null or placeholder values for other
        // set bits are harmless because the constructor discards them.
        return localConstructor.newInstance(
            assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
            assetUuid,
            cacheSize ?: throw Util.missingProperty("cacheSize", "cache_size", reader),
            enableTime ?: throw Util.missingProperty("enableTime", "enable_time", reader),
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

    /**
     * Writes the 18 keys only. The sixth constructor parameter has no key, so reading this output
     * back goes through the direct call and restores that parameter's default rather than its
     * value.
     */
    override fun toJson(writer: JsonWriter, value_: FastplayEnabledEvent?) {
        // Null events must be handled by wrapping the adapter with nullSafe(), which intercepts
        // null before this method is reached.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("asset_id")
        stringAdapter.toJson(writer, value_.assetId)
        writer.name("asset_uuid")
        // A null asset_uuid is written as JSON null. Whether the key then appears depends on the
        // writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value_.assetUuid)
        writer.name("cache_size")
        longAdapter.toJson(writer, value_.cacheSize)
        writer.name("enable_time")
        doubleAdapter.toJson(writer, value_.enableTime)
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
        stringAdapter.toJson(writer, value_.os)
        writer.name("bearer")
        intAdapter.toJson(writer, value_.bearer)
        writer.name("device_id")
        stringAdapter.toJson(writer, value_.deviceId)
        writer.name("external_device_id")
        // external_device_id follows the same null rule as asset_uuid, so a null here may drop the
        // key. Reading the output back would then restore that property's default instead of null.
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
