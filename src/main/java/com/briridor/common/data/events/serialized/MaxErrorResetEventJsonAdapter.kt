/*
 * Converts `MaxErrorResetEvent` to and from a JSON object with sixteen snake_case keys. `fromJson`
 * accepts keys in any order, skips unknown ones and throws on a JSON null for a non-nullable
 * field. It tracks in a bitmask which defaulted constructor parameters were actually read. When
 * all of them were read it calls the constructor directly; otherwise it calls Kotlin's synthetic
 * default-arguments constructor through cached reflection so the missing ones take their declared
 * defaults. `toJson` writes every property in one fixed order, using String, nullable String, Int
 * and Long adapters fetched once from the Moshi instance.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class MaxErrorResetEventJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MaxErrorResetEvent>() {
    /**
     * `selectName` returns the index of a matching name in this list, or -1 for an unknown one, so
     * the order here must match the numbered branches in `fromJson`.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("asset_id", "asset_uuid", "event",
        "uuid", "timestamp", "user_id", "application_state", "device_type", "operating_system",
        "bearer", "device_id", "external_device_id", "device_created", "user_created",
        "client_version", "platform")

    /**
     * The last argument names the property for Moshi's error messages; one adapter serves every
     * non-null String field.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "assetId")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "assetUuid")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "event")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
        "timestamp")

    /**
     * Filled on the first slow-path read and reused after that; if two threads race, both look up
     * the same constructor and the later write wins.
     */
    @Volatile
    private var constructorRef: Constructor<MaxErrorResetEvent>? = null

    override fun toString(): String = buildString(40) {
            append("GeneratedJsonAdapter(").append("MaxErrorResetEvent").append(')')
        }

    override fun fromJson(reader: JsonReader): MaxErrorResetEvent {
        reader.beginObject()
        var assetId: String? = null
        var assetUuid: String? = null
        // Primitive fields start at 0 as placeholders, and a placeholder is passed on only while
        // its mask bit is still set, so the constructor ignores it.
        var event: Int = 0
        var uuid: String? = null
        var timestamp: Long = 0L
        var userId: String? = null
        var appState: Int = 0
        var deviceType: String? = null
        var os: String? = null
        var bearer: Int = 0
        var deviceId: String? = null
        var externalDeviceId: String? = null
        var deviceCreated: Long = 0L
        var userCreated: Long = 0L
        var clientVersion: String? = null
        var platform: Int = 0
        // All 32 bits start set, meaning "use the default"; reading the property at constructor
        // position n clears bit n, so reading "event" (position 2) turns -1 into 0xFFFFFFFB.
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // An unknown key has both its name and its value skipped, so extra fields
                    // never fail the parse.
                    reader.skipName()
                    reader.skipValue()
                }
                // `assetId` has no mask bit because it is required: a JSON null throws here, and
                // an absent key is caught after the loop by `missingProperty`.
                0 -> assetId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("assetId",
                    "asset_id", reader)
                // Nullable and untracked, so either a JSON null or a missing key leaves it null.
                1 -> assetUuid = nullableStringAdapter.fromJson(reader)
                2 -> {
                    event = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("event", "event",
                        reader)
                    mask = mask and 0xFFFFFFFB.toInt()
                }
                3 -> {
                    uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uuid", "uuid",
                        reader)
                    // Clears bit 4, not bit 3, because constructor position 3 is a parameter with
                    // no JSON key.
                    mask = mask and 0xFFFFFFEF.toInt()
                }
                4 -> {
                    timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp",
                        "timestamp", reader)
                    mask = mask and 0xFFFFFFDF.toInt()
                }
                5 -> {
                    userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
                        "user_id", reader)
                    mask = mask and 0xFFFFFFBF.toInt()
                }
                6 -> {
                    appState = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appState",
                        "application_state", reader)
                    mask = mask and 0xFFFFFF7F.toInt()
                }
                7 -> {
                    deviceType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceType",
                        "device_type", reader)
                    mask = mask and 0xFFFFFEFF.toInt()
                }
                8 -> {
                    os = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("os",
                        "operating_system", reader)
                    mask = mask and 0xFFFFFDFF.toInt()
                }
                9 -> {
                    bearer = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bearer", "bearer",
                        reader)
                    mask = mask and 0xFFFFFBFF.toInt()
                }
                10 -> {
                    deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceId",
                        "device_id", reader)
                    mask = mask and 0xFFFFF7FF.toInt()
                }
                11 -> {
                    // Even a JSON null clears bit 12 here, so an explicit null is kept instead of
                    // being replaced by the constructor default.
                    externalDeviceId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xFFFFEFFF.toInt()
                }
                12 -> {
                    deviceCreated = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceCreated",
                        "device_created", reader)
                    mask = mask and 0xFFFFDFFF.toInt()
                }
                13 -> {
                    userCreated = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userCreated",
                        "user_created", reader)
                    mask = mask and 0xFFFFBFFF.toInt()
                }
                14 -> {
                    clientVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("clientVersion",
                        "client_version", reader)
                    mask = mask and 0xFFFF7FFF.toInt()
                }
                15 -> {
                    platform = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("platform",
                        "platform", reader)
                    mask = mask and 0xFFFEFFFF.toInt()
                }
            }
        }
        reader.endObject()
        // 0xFFFE000B is -1 with bits 2 and 4 through 16 cleared, which is the value only when all
        // fourteen tracked keys were read; bits 0, 1 and 3 are never cleared. The `as String`
        // casts hold because each cleared bit means a non-null value was stored, and position 3 is
        // left to its declared default.
        if (mask == 0xFFFE000B.toInt()) {
            return MaxErrorResetEvent(
                assetId = assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                assetUuid = assetUuid,
                event = event,
                uuid = uuid as String,
                timestamp = timestamp,
                userId = userId as String,
                appState = appState,
                deviceType = deviceType as String,
                os = os as String,
                bearer = bearer,
                deviceId = deviceId as String,
                externalDeviceId = externalDeviceId,
                deviceCreated = deviceCreated,
                userCreated = userCreated,
                clientVersion = clientVersion as String,
                platform = platform
            )
        } else {
            // Seventeen parameter types followed by the int mask and the marker make up the
            // synthetic constructor's signature, so this list and the `newInstance` arguments must
            // change together with `MaxErrorResetEvent`'s constructor.
            val localConstructor: Constructor<MaxErrorResetEvent> = this.constructorRef ?:
            MaxErrorResetEvent::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                Int::class.javaPrimitiveType, String::class.java, String::class.java,
                Long::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
                String::class.java, String::class.java, Int::class.javaPrimitiveType,
                String::class.java, String::class.java, Long::class.javaPrimitiveType,
                Long::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it
                }
            // For example, JSON without "platform" leaves bit 16 set (0xFFFF000B), so this path
            // runs and `platform` gets its default. The null fourth argument fills position 3, and
            // the final null is the marker argument.
            return localConstructor.newInstance(assetId ?: throw Util.missingProperty("assetId",
                "asset_id", reader), assetUuid, event, null, uuid, timestamp, userId, appState,
                deviceType, os, bearer, deviceId, externalDeviceId, deviceCreated, userCreated,
                clientVersion, platform, mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: MaxErrorResetEvent?) {
        // Refuses a null value outright; callers that need nulls must wrap the adapter with
        // `nullSafe()`.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Writes all sixteen keys in the same order as `options`, nulls included; position 3 is
        // never written, so reading the output back gives it its default again.
        writer.beginObject()
        writer.name("asset_id")
        stringAdapter.toJson(writer, value_.assetId)
        writer.name("asset_uuid")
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
