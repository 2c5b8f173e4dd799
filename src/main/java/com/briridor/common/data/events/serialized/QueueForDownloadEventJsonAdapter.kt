/*
 * Converts QueueForDownloadEvent objects to and from JSON objects with sixteen snake_case keys
 * through Moshi's streaming reader and writer. fromJson loops over the keys, matches each against
 * an options table, parses the value with one of four shared delegate adapters, and records the
 * presence of each tracked property by clearing one bit in an int mask. When the loop ends, a
 * fully cleared mask leads to a direct primary-constructor call. Any other mask goes to Kotlin's
 * default-argument constructor, which is found by reflection once and kept in a volatile field.
 * toJson emits the same sixteen keys in table order.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import java.lang.reflect.Constructor

/**
 * The delegate adapters come from the given Moshi at construction time, so String, Int and Long
 * adapters registered there apply to every field of those types.
 */
class QueueForDownloadEventJsonAdapter(moshi: Moshi) : JsonAdapter<QueueForDownloadEvent>() {

    /**
     * Null until fromJson first meets an object missing a tracked property. Because the field is
     * volatile, other threads see the stored reference; concurrent first lookups each resolve the
     * same constructor, and the last assignment stays.
     */
    @Volatile
    private var constructorRef: Constructor<QueueForDownloadEvent>? = null

    /**
     * The when branches in fromJson are numbered by position in this list, so the list and those
     * branches must change together; keys not listed make selectName return -1.
     */
    private val options: JsonReader.Options =
            JsonReader.Options.of(
                    "asset_id",
                    "asset_uuid",
                    "event",
                    "uuid",
                    "timestamp",
                    "user_id",
                    "application_state",
                    "device_type",
                    "operating_system",
                    "bearer",
                    "device_id",
                    "external_device_id",
                    "device_created",
                    "user_created",
                    "client_version",
                    "platform",
            )

    /**
     * Serves every required String property; the "assetId" string is only a label passed to Moshi
     * with the request and does not limit which property the adapter is used for.
     */
    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter<String>(
                    String::class.java,
                    emptySet(),
                    "assetId"
            )

    /**
     * Used for the two properties that may be JSON null, asset_uuid and external_device_id.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter<String?>(
                    String::class.java,
                    emptySet(),
                    "assetUuid"
            )

    /**
     * Shared by event, application_state, bearer and platform; it uses the primitive int type,
     * matching the int slots of the reflective constructor.
     */
    private val intAdapter: JsonAdapter<Int> =
            moshi.adapter<Int>(
                    Int::class.javaPrimitiveType,
                    emptySet(),
                    "event"
            )

    /**
     * Shared by timestamp, device_created and user_created.
     */
    private val longAdapter: JsonAdapter<Long> =
            moshi.adapter<Long>(
                    Long::class.javaPrimitiveType,
                    emptySet(),
                    "timestamp"
            )

    /**
     * The capacity of 43 equals the final length: 21 characters for "GeneratedJsonAdapter(", 21
     * for "QueueForDownloadEvent" and 1 for ")".
     */
    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("QueueForDownloadEvent").append(')')
    }

    /**
     * Accepts keys in any order and lets a repeated key overwrite the earlier one. An explicit
     * JSON null for a non-nullable property throws unexpectedNull, a missing asset_id throws
     * missingProperty, and any other missing tracked key falls back to the constructor default.
     */
    override fun fromJson(reader: JsonReader): QueueForDownloadEvent? {
        // The locals hold parsed values until the object closes. The 0 and 0L starting values
        // exist only so the primitive constructor slots can be filled when a key is absent, and
        // the set mask bit tells the constructor to ignore them.
        var assetId: String? = null
        var assetUuid: String? = null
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
        // All bits start set. A tracked key clears the bit at its constructor parameter index; for
        // example, reading timestamp (index 5) turns -1 into 0xFFFFFFDF. Bits 0, 1 and 3 are not
        // cleared by any branch.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // No mask bit exists for asset_id, so its absence is detected only after the loop
                // by missingProperty.
                0 -> {
                    assetId = stringAdapter.fromJson(reader)
                    if (assetId == null) {
                        throw unexpectedNull("assetId", "asset_id", reader)
                    }
                }
                // asset_uuid may be JSON null and clears no bit; if the key is absent, null is
                // what reaches the constructor.
                1 -> {
                    assetUuid = nullableStringAdapter.fromJson(reader)
                }
                // event sits at index 2. Index 3 is a constructor parameter without a JSON key,
                // which is why the uuid branch below clears bit 4.
                2 -> {
                    event = intAdapter.fromJson(reader)
                    if (event == null) {
                        throw unexpectedNull("event", "event", reader)
                    }
                    mask0 = mask0 and (1 shl 2).inv()
                }
                3 -> {
                    uuid = stringAdapter.fromJson(reader)
                    if (uuid == null) {
                        throw unexpectedNull("uuid", "uuid", reader)
                    }
                    mask0 = mask0 and (1 shl 4).inv()
                }
                4 -> {
                    timestamp = longAdapter.fromJson(reader)
                    if (timestamp == null) {
                        throw unexpectedNull("timestamp", "timestamp", reader)
                    }
                    mask0 = mask0 and (1 shl 5).inv()
                }
                5 -> {
                    userId = stringAdapter.fromJson(reader)
                    if (userId == null) {
                        throw unexpectedNull("userId", "user_id", reader)
                    }
                    mask0 = mask0 and (1 shl 6).inv()
                }
                6 -> {
                    appState = intAdapter.fromJson(reader)
                    if (appState == null) {
                        throw unexpectedNull("appState", "application_state", reader)
                    }
                    mask0 = mask0 and (1 shl 7).inv()
                }
                7 -> {
                    deviceType = stringAdapter.fromJson(reader)
                    if (deviceType == null) {
                        throw unexpectedNull("deviceType", "device_type", reader)
                    }
                    mask0 = mask0 and (1 shl 8).inv()
                }
                8 -> {
                    os = stringAdapter.fromJson(reader)
                    if (os == null) {
                        throw unexpectedNull("os", "operating_system", reader)
                    }
                    mask0 = mask0 and (1 shl 9).inv()
                }
                9 -> {
                    bearer = intAdapter.fromJson(reader)
                    if (bearer == null) {
                        throw unexpectedNull("bearer", "bearer", reader)
                    }
                    mask0 = mask0 and (1 shl 10).inv()
                }
                10 -> {
                    deviceId = stringAdapter.fromJson(reader)
                    if (deviceId == null) {
                        throw unexpectedNull("deviceId", "device_id", reader)
                    }
                    mask0 = mask0 and (1 shl 11).inv()
                }
                // Clears bit 12 even when the value is an explicit null, so an explicit null is
                // passed through while an absent key lets the constructor use its default.
                11 -> {
                    externalDeviceId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 12).inv()
                }
                12 -> {
                    deviceCreated = longAdapter.fromJson(reader)
                    if (deviceCreated == null) {
                        throw unexpectedNull("deviceCreated", "device_created", reader)
                    }
                    mask0 = mask0 and (1 shl 13).inv()
                }
                13 -> {
                    userCreated = longAdapter.fromJson(reader)
                    if (userCreated == null) {
                        throw unexpectedNull("userCreated", "user_created", reader)
                    }
                    mask0 = mask0 and (1 shl 14).inv()
                }
                14 -> {
                    clientVersion = stringAdapter.fromJson(reader)
                    if (clientVersion == null) {
                        throw unexpectedNull("clientVersion", "client_version", reader)
                    }
                    mask0 = mask0 and (1 shl 15).inv()
                }
                15 -> {
                    platform = intAdapter.fromJson(reader)
                    if (platform == null) {
                        throw unexpectedNull("platform", "platform", reader)
                    }
                    mask0 = mask0 and (1 shl 16).inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue consumes the entire value of the unknown key, including nested
                    // structures, so the next selectName sees a key again.
                    reader.skipValue()
                }
            }
        }
        // Consumes the closing brace, leaving the reader positioned after this object for the
        // caller.
        reader.endObject()
        // 0xfffe000b is what remains of -1 after clearing bit 2 and bits 4 to 16, so the two
        // values are equal only when all fourteen tracked keys were read. Every tracked local then
        // holds a non-null value, so !! cannot fail. asset_id has no bit and keeps its own check,
        // and the index-3 parameter is left out so it takes its default.
        if (mask0 == 0xfffe000b.toInt()) {
            // Non-default constructor optimization, we have all mandatory arguments
            return QueueForDownloadEvent(
                assetId = assetId ?: throw
                missingProperty("assetId", "asset_id", reader),
                assetUuid = assetUuid,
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
            // Fallback for input that lacks at least one tracked key; the constructor is looked up
            // only if none is cached yet.
            @Suppress("UNCHECKED_CAST")
            var constructorRef: Constructor<QueueForDownloadEvent>? = this.constructorRef
            if (constructorRef == null) {
                // The types list the seventeen constructor parameters in order, then the int mask
                // and the marker class. Primitive classes are required for the Int and Long
                // parameters, or getDeclaredConstructor throws NoSuchMethodException.
                constructorRef = QueueForDownloadEvent::class.java.getDeclaredConstructor(
                        String::class.java, String::class.java, Int::class.javaPrimitiveType, String::class.java,
                        String::class.java, Long::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
                        String::class.java, String::class.java, Int::class.javaPrimitiveType, String::class.java,
                        String::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType,
                        String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                // Keeps the reference so that later calls skip the reflective lookup.
                this.constructorRef = constructorRef
            }
            // Arguments are positional. The literal null in the fourth slot fills index 3, whose
            // mask bit is always set, so the constructor substitutes its default. Absent keys are
            // handled the same way; for example, JSON lacking only user_created leaves bit 14 set,
            // giving a mask0 of 0xFFFE400B, and userCreated gets its default.
            return constructorRef.newInstance(
                /* assetId = */ assetId ?: throw missingProperty("assetId", "asset_id", reader),
                /* assetUuid = */ assetUuid,
                /* event = */ event,
                null,
                /* uuid = */ uuid,
                /* timestamp = */ timestamp,
                /* userId = */ userId,
                /* appState = */ appState,
                /* deviceType = */ deviceType,
                /* os = */ os,
                /* bearer = */ bearer,
                /* deviceId = */ deviceId,
                /* externalDeviceId = */ externalDeviceId,
                /* deviceCreated = */ deviceCreated,
                /* userCreated = */ userCreated,
                /* clientVersion = */ clientVersion,
                /* platform = */ platform,
                /* mask = */ mask0,
                /* DefaultConstructorMarker = */ null
            )
        }
    }

    /**
     * Writes a name followed by a value for every property, in the same order as the options
     * table, and refuses a null event object instead of writing JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: QueueForDownloadEvent?): Unit {
        // A caller that needs to write null must wrap this adapter with nullSafe(), which handles
        // the null before it reaches this check.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("asset_id")
        stringAdapter.toJson(writer, value_.assetId)
        writer.name("asset_uuid")
        // A null asset_uuid is passed to the writer as a null value; the writer's serializeNulls
        // setting decides whether the key is kept.
        nullableStringAdapter.toJson(writer, value_.assetUuid)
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
        // The same null rule as asset_uuid applies to a null external_device_id.
        nullableStringAdapter.toJson(writer, value_.externalDeviceId)
        writer.name("device_created")
        longAdapter.toJson(writer, value_.deviceCreated)
        writer.name("user_created")
        longAdapter.toJson(writer, value_.userCreated)
        writer.name("client_version")
        stringAdapter.toJson(writer, value_.clientVersion)
        writer.name("platform")
        intAdapter.toJson(writer, value_.platform)
        // Closes the object opened at the start of toJson.
        writer.endObject()
    }
}
