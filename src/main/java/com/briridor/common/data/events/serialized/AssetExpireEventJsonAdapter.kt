/*
 * Converts AssetExpireEvent objects to and from JSON objects with sixteen snake_case keys, using
 * Moshi's reader and writer. Reading walks the object once, matches each key against a fixed
 * options table, keeps each value in a local and clears a bit in a mask for each defaulted
 * property it meets. If every such property was present, the event is built with its plain
 * constructor. Otherwise the mask tells a reflectively found constructor, cached across calls,
 * which defaults to apply. Writing emits every property in the same key order.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JSONAdapter for [AssetExpireEvent].
 */
@Suppress("MagicNumber") // generated codegen warnings
internal class AssetExpireEventJsonAdapter(moshi: Moshi) : JsonAdapter<AssetExpireEvent>() {

    /**
     * selectName returns a key's position in this list, so the order here must match the when
     * branches in fromJson: asset_id is 0 and platform is 15.
     */
    private val options = JsonReader.Options.of("asset_id", "asset_uuid", "event",
        "uuid",
        "timestamp", "user_id",
        "application_state", "device_type",
        "operating_system",
        "bearer", "device_id",
        "external_device_id",
        "device_created",
        "user_created", "client_version",
        "platform")

    /**
     * One adapter serves every non-null string key; a null it returns is turned into an
     * unexpectedNull error by the caller.
     */
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "assetId")
    private val nullableStringAdapter =
        moshi.adapter<String?>(String::class.java, emptySet(), "assetUuid")
    /**
     * The Int and Long adapters are likewise shared by all primitive keys of that type.
     */
    private val intAdapter = moshi.adapter<Int>(Int::class.java, emptySet(), "event")
    private val longAdapter = moshi.adapter<Long>(Long::class.java, emptySet(), "timestamp")

    @Volatile
    private var constructorRef: Constructor<AssetExpireEvent>? = null

    override fun toString(): String {
        // The capacity 38 equals the 21 + 16 + 1 characters appended, so the builder never has to
        // grow.
        return StringBuilder(38)
            .append("GeneratedJsonAdapter(").append("AssetExpireEvent").append(')')
            .toString()
    }

    override fun fromJson(reader: JsonReader): AssetExpireEvent {
        var assetId: String? = null
        var assetUuid: String? = null
        // The zero placeholders give the reflective call a value to unbox when a key is absent;
        // the mask bit still set for that key makes the constructor use its default instead.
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
        // Starts with all bits set, meaning "use the default"; each seen key clears its own bit.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown keys are discarded together with their whole value, nested content
                    // included, so extra fields never cause a failure.
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null for a required key fails here, at once, with the JSON
                    // and property names in the error.
                    assetId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "assetId", "asset_id", reader
                    )
                }
                1 -> {
                    // Properly handle a nullable type
                    assetUuid = nullableStringAdapter.fromJson(reader)
                }
                // Every branch from here on clears one bit: event clears 0x4, uuid 0x10, and so on
                // up to platform, which clears 0x10000.
                2 -> {
                    event = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "event", "event", reader
                    )
                    mask0 = mask0 and (0x4.inv())
                }
                3 -> {
                    uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "uuid", "uuid", reader
                    )
                    mask0 = mask0 and (0x10.inv())
                }
                4 -> {
                    timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "timestamp", "timestamp", reader
                    )
                    mask0 = mask0 and (0x20.inv())
                }
                5 -> {
                    userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "userId", "user_id", reader
                    )
                    mask0 = mask0 and (0x40.inv())
                }
                6 -> {
                    appState = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "appState",
                        "application_state", reader
                    )
                    mask0 = mask0 and (0x80.inv())
                }
                7 -> {
                    deviceType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "deviceType", "device_type", reader
                    )
                    mask0 = mask0 and (0x100.inv())
                }
                8 -> {
                    os = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "os",
                        "operating_system", reader
                    )
                    mask0 = mask0 and (0x200.inv())
                }
                9 -> {
                    bearer = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "bearer", "bearer", reader
                    )
                    mask0 = mask0 and (0x400.inv())
                }
                10 -> {
                    deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "deviceId", "device_id", reader
                    )
                    mask0 = mask0 and (0x800.inv())
                }
                11 -> {
                    // An explicit null is accepted and still clears bit 0x1000, so the constructor
                    // receives null rather than its default.
                    externalDeviceId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (0x1000.inv())
                }
                12 -> {
                    deviceCreated = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "deviceCreated", "device_created", reader
                    )
                    mask0 = mask0 and (0x2000.inv())
                }
                13 -> {
                    userCreated = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "userCreated", "user_created", reader
                    )
                    mask0 = mask0 and (0x4000.inv())
                }
                14 -> {
                    clientVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "clientVersion", "client_version", reader
                    )
                    mask0 = mask0 and (0x8000.inv())
                }
                15 -> {
                    platform = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "platform", "platform", reader
                    )
                    mask0 = mask0 and (0x10000.inv())
                }
            }
        }
        // Must run before building the event so the reader is left after the closing brace.
        reader.endObject()
        // 0xfffe000b is what remains after all fourteen bits from 0x4 to 0x10000 are cleared. Bits
        // 0, 1 and 3 are never cleared. If only "platform" is missing, mask0 is 0xffff000b, and
        // the reflective path is taken. assetId has no mask bit and is checked separately on both
        // paths.
        if (mask0 == 0xfffe000b.toInt()) {
            // All parameters present - call the constructor directly.
            @Suppress("USELESS_CAST") return AssetExpireEvent(
                assetId = assetId
                    ?: throw Util.missingProperty("assetId", "asset_id", reader),
                assetUuid = assetUuid, event = event as Int, uuid = uuid as String,
                timestamp = timestamp as Long,
                userId = userId as String, appState = appState as Int, deviceType = deviceType as String,
                os = os as String,
                bearer = bearer as Int, deviceId = deviceId as String,
                externalDeviceId = externalDeviceId,
                deviceCreated = deviceCreated as Long,
                userCreated = userCreated as Long, clientVersion = clientVersion as String,
                platform = platform as Int
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor.
            val localConstructor = this.constructorRef ?: AssetExpireEvent::class.java.getDeclaredConstructor(
                    String::class.java, String::class.java,
                    Int::class.javaPrimitiveType, String::class.java,
                    String::class.java, Long::class.javaPrimitiveType, String::class.java,
                    Int::class.javaPrimitiveType,
                    String::class.java, String::class.java, Int::class.javaPrimitiveType,
                    String::class.java,
                    String::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType,
                    String::class.java, Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also {
                    // A race between first calls only repeats the lookup, since each stores an
                    // equal constructor.
                    this.constructorRef = it
                }
            // Arguments follow the declared parameter order. The fourth slot gets null, and its
            // bit 3 stays set so that parameter takes its default. mask0 follows, then null for
            // the marker parameter.
            return localConstructor.newInstance(
                    assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                    assetUuid, event, null, uuid, timestamp, userId, appState,
                    deviceType, os, bearer, deviceId, externalDeviceId,
                    deviceCreated, userCreated, clientVersion, platform, mask0,
                    null
                ) as AssetExpireEvent
        }
    }

    /**
     * Writes all sixteen keys in the options order, so output read back by fromJson always takes
     * the direct constructor path.
     */
    override fun toJson(writer: JsonWriter, value_: AssetExpireEvent?) {
        if (value_ == null) {
            // This adapter accepts only non-null events; callers that need a JSON null must wrap
            // it with nullSafe().
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("asset_id")
        stringAdapter.toJson(writer, value_.assetId)
        writer.name("asset_uuid")
        // A null asset_uuid or external_device_id is written as JSON null, which the writer omits
        // unless it is set to serialize nulls.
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
