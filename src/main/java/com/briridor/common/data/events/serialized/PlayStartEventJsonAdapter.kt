/*
 * Converts between a JSON object and a PlayStartEvent, with one table of seventeen JSON names
 * driving both directions. fromJson reads values into locals and uses a bit mask to record which
 * defaultable constructor parameters actually arrived. When all of them arrived, it calls the
 * constructor directly; otherwise it calls a cached reflective constructor that fills in defaults
 * from that mask. toJson writes every property back in the same order as the name table. The
 * delegate adapters come from the Moshi instance given at construction, and the only mutable state
 * is the cached constructor.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi adapter that reads and writes [PlayStartEvent] using snake_case JSON field names.
 */
public class PlayStartEventJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PlayStartEvent>() {
    /**
     * Each name's position here is the number selectName returns in fromJson, so inserting or
     * reordering a name means renumbering the when branches. The mask bits in those branches
     * follow constructor parameter positions instead, and after event the two differ: uuid is
     * option 4 but bit 5.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "asset_id",
        "asset_uuid",
        "ttff",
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
     * A single non-null String adapter serves every required text field, despite the "assetId"
     * label passed in, which Moshi uses in its error messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "assetId")

    /**
     * Used only for asset_uuid and external_device_id, the two text fields where a JSON null is
     * accepted and kept as null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
        emptySet(), "assetUuid")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter<Double>(Double::class.javaPrimitiveType,
        emptySet(), "ttff")

    /**
     * Shared by event, application_state, bearer and platform.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType, emptySet(),
        "event")

    /**
     * Shared by timestamp, device_created and user_created.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.javaPrimitiveType,
        emptySet(), "timestamp")

    /**
     * Filled on the first read that lacks a defaultable key. It is volatile so a lookup on one
     * thread is seen by others, and a race between threads only repeats the same lookup.
     */
    @Volatile
    private var constructorRef: Constructor<PlayStartEvent>? = null

    /**
     * Capacity 36 is exactly the result's length: 21 characters for "GeneratedJsonAdapter(", 14
     * for the class name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("PlayStartEvent").append(')')
    }

    /**
     * Accepts keys in any order, and a duplicate key keeps its last value. A JSON null for any
     * field except asset_uuid and external_device_id throws unexpectedNull, naming both the
     * property and the JSON key.
     */
    override fun fromJson(reader: JsonReader): PlayStartEvent {
        var assetId: String? = null
        var assetUuid: String? = null
        var ttff: Double? = null
        // Placeholder values for primitives. If the key never appears, its bit stays set and the
        // constructor replaces the placeholder with the class default.
        var event: Int = 0
        var uuid: String? = null
        var timestamp: Long = 0L
        var userId: String? = null
        var appState: Int = 0
        var deviceType: String? = null
        var os: String? = null
        var bearer: Int = 0
        var deviceId: String? = null
        var xdeviceId: String? = null
        var deviceCreated: Long = 0L
        var userCreated: Long = 0L
        var clientVersion: String? = null
        var platform: Int = 0
        // All 32 bits start set. Each branch for a parameter with a default clears bit i, where i
        // is that parameter's position in the constructor, so a bit still set later means "use the
        // default".
        var mask0: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // assetId and ttff clear no bit, because their absence is caught after endObject
                // by missingProperty instead.
                0 -> assetId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("assetId", "asset_id", reader)

                1 -> assetUuid = nullableStringAdapter.fromJson(reader)
                2 -> ttff = doubleAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("ttff", "ttff", reader)

                3 -> {
                    event = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("event", "event", reader)
                    // event is the fourth constructor parameter (index 3), so 0xfffffff7, which is
                    // ~(1 shl 3), clears bit 3.
                    mask0 = mask0 and 0xfffffff7.toInt()
                }

                4 -> {
                    uuid = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("uuid", "uuid", reader)
                    // uuid clears bit 5, not 4. Constructor index 4 belongs to a parameter no JSON
                    // name fills; it receives null below and keeps its bit set.
                    mask0 = mask0 and 0xffffffdf.toInt()
                }

                5 -> {
                    timestamp = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("timestamp", "timestamp", reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }

                6 -> {
                    userId = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("userId", "user_id", reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                7 -> {
                    appState = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("appState", "application_state", reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                8 -> {
                    deviceType = stringAdapter.fromJson(reader)
                                ?: throw Util.unexpectedNull("deviceType", "device_type", reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }

                9 -> {
                    os = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("os", "operating_system", reader)
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                10 -> {
                    bearer = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("bearer", "bearer", reader)
                    mask0 = mask0 and 0xfffff7ff.toInt()
                }
                11 -> {
                    deviceId = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("deviceId", "device_id", reader)
                    mask0 = mask0 and 0xffffefff.toInt()
                }

                12 -> {
                    xdeviceId = nullableStringAdapter.fromJson(reader)
                    // A JSON null still counts as present here: the bit is cleared, so an explicit
                    // null overrides any default the class has for externalDeviceId.
                    mask0 = mask0 and 0xffffdfff.toInt()
                }

                13 -> {
                    deviceCreated = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("deviceCreated", "device_created", reader)
                    mask0 = mask0 and 0xffffbfff.toInt()
                }

                14 -> {
                    userCreated = longAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("userCreated", "user_created", reader)
                    mask0 = mask0 and 0xffff7fff.toInt()
                }

                15 -> {
                    clientVersion = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("clientVersion", "client_version", reader)
                    mask0 = mask0 and 0xfffeffff.toInt()
                }

                16 -> {
                    platform = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("platform", "platform", reader)
                    // platform, at index 17, is the last defaultable parameter and so clears the
                    // highest bit.
                    mask0 = mask0 and 0xfffdffff.toInt()
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Drops an unrecognised key together with its whole value, including nested
                    // objects or arrays.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // 0xfffc0017 is the mask with bits 3 and 5 through 17 cleared, meaning all fourteen
        // defaultable fields arrived; bits 0, 1, 2 and 4 are never cleared. For example, an object
        // without "platform" leaves bit 17 set, giving 0xfffe0017, so it takes the reflective
        // branch.
        if (mask0 == 0xfffc0017.toInt()) {
            // The "as String" casts cannot fail here, since each of those locals had its bit
            // cleared only after a non-null assignment.
            @Suppress("UNCHECKED_CAST")
            return PlayStartEvent(
                assetId = assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                assetUuid = assetUuid,
                ttff = ttff ?: throw Util.missingProperty("ttff", "ttff", reader),
                event = event,
                uuid = uuid as String,
                timestamp = timestamp,
                userId = userId as String,
                appState = appState,
                deviceType = deviceType as String,
                os = os as String,
                bearer = bearer,
                deviceId = deviceId as String,
                externalDeviceId = xdeviceId,
                deviceCreated = deviceCreated,
                userCreated = userCreated,
                clientVersion = clientVersion as String,
                platform = platform,
            )
        } else {
            // The default-arguments constructor takes the eighteen parameters, then an Int mask,
            // then the marker class. Double, Int and Long use primitive classes so that the lookup
            // matches the JVM signature.
            val localConstructor: Constructor<PlayStartEvent> = this.constructorRef ?:
            PlayStartEvent::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, Double::class.javaPrimitiveType, Int::class.javaPrimitiveType,
            String::class.java, String::class.java, Long::class.javaPrimitiveType, String::class.java,
            Int::class.javaPrimitiveType, String::class.java, String::class.java,
            Int::class.javaPrimitiveType, String::class.java, String::class.java,
            Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, String::class.java,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it

            }
            // Arguments go in constructor order: the unfilled fifth parameter as null, mask0
            // telling which parameters take their defaults, and a trailing null for the marker
            // slot. assetId and ttff are checked first, so a missing one throws missingProperty
            // before the constructor runs.
            return localConstructor.newInstance(
                assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                assetUuid,
                ttff ?: throw Util.missingProperty("ttff", "ttff", reader),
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
                xdeviceId,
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
     * Writes all seventeen names in the table's order, each value through the same adapter that
     * reads it. The fifth constructor parameter has no name and is not written.
     */
    override fun toJson(writer: JsonWriter, value_: PlayStartEvent?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("asset_id")
        stringAdapter.toJson(writer, value_.assetId)
        writer.name("asset_uuid")
        // A null assetUuid becomes a JSON null, which Moshi's writer drops together with this name
        // unless serializeNulls is enabled.
        nullableStringAdapter.toJson(writer, value_.assetUuid)
        writer.name("ttff")
        doubleAdapter.toJson(writer, value_.ttff)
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
