/*
 * Maps a PlayStopEvent to and from a JSON object whose keys come from a single seventeen-name
 * table. Reading gathers values into locals while a bit mask records which parameters with
 * defaults were present. If all of them were, the constructor is invoked by name; otherwise a
 * default-arguments constructor, found by reflection, receives the mask and fills the gaps.
 * Writing emits each property in table order through the shared delegate adapters. Besides those
 * adapters, the instance holds only a lazily cached constructor.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi adapter that reads and writes [PlayStopEvent] using snake_case JSON field names.
 */
public class PlayStopEventJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PlayStopEvent>() {
    /**
     * selectName yields a name's index in this table (asset_id is 0, platform is 16) and -1 for
     * any other key, and the when in fromJson switches on that number.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "asset_id",
        "asset_uuid",
        "played",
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
     * Serves all required text properties, so a JSON null for any of them makes fromJson throw
     * instead of yielding null.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "assetId")

    /**
     * The only delegate that lets a JSON null through, used for asset_uuid and external_device_id.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
        emptySet(), "assetUuid")

    /**
     * Reads and writes the four Long fields: played, timestamp, device_created and user_created.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.javaPrimitiveType,
        emptySet(), "played")

    /**
     * Int adapter for event, application_state, bearer and platform.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType,
        emptySet(), "event")

    /**
     * Stays null until fromJson first meets an object missing a defaultable key, then holds the
     * reflective constructor for reuse.
     */
    @Volatile
    private var constructorRef: Constructor<PlayStopEvent>? = null

    /**
     * 35 is 21 characters of "GeneratedJsonAdapter(" plus 13 of "PlayStopEvent" plus 1 for the
     * closing parenthesis.
     */
    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("PlayStopEvent").append(')')
    }

    /**
     * Only asset_id and played are mandatory; unknown keys are skipped, and the other keys may be
     * absent because the constructor supplies defaults.
     */
    override fun fromJson(reader: JsonReader): PlayStopEvent {
        var assetId: String? = null
        var assetUuid: String? = null
        // Nullable so that "never read" can be told apart; if played is still null after the loop,
        // missingProperty is thrown.
        var played: Long? = null
        // If "event" never appears, this 0 is ignored, because bit 3 stays set and the constructor
        // uses its own default.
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
        // -1 has every bit set. Bit n stands for constructor parameter n, counting from 0, and a
        // branch clears it once that parameter's value has been read.
        var mask0: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> assetId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("assetId", "asset_id", reader)

                1 -> assetUuid = nullableStringAdapter.fromJson(reader)
                // played sets no mask bit, like asset_id, so it is required rather than defaulted.
                2 -> played = longAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("played", "played", reader)

                3 -> {
                    event = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("event", "event", reader)
                    // 0xfffffff7 is ~(1 shl 3), because event sits at constructor index 3.
                    mask0 = mask0 and 0xfffffff7.toInt()
                }

                4 -> {
                    uuid = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("uuid", "uuid", reader)
                    // 0xffffffdf is ~(1 shl 5). Index 4 is skipped because that constructor slot
                    // is never filled from JSON.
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
                    // One bit per field from here on: user_id clears bit 7, application_state bit
                    // 8, and so on up to platform at bit 17.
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
                    // Cleared even when the value read is null, so an explicit JSON null wins over
                    // the class default.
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
                    mask0 = mask0 and 0xfffdffff.toInt()
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Discards the unknown key and its value whole, so parsing resumes at the next
                    // key.
                    reader.skipValue()
                }
            }
        }
        // The whole object is consumed before any missing required key is reported below.
        reader.endObject()

        // 0xfffc0017 leaves only bits 0, 1, 2, 4 and 18 to 31 set, which means every defaultable
        // key was read. For example, a missing "event" keeps bit 3, giving 0xfffc001f, so the else
        // branch runs.
        if (mask0 == 0xfffc0017.toInt()) {
            // Named arguments let the primary constructor run without reflection. The non-null
            // casts hold because those bits could clear only after a non-null read.
            @Suppress("UNCHECKED_CAST")
            return PlayStopEvent(
                assetId = assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                assetUuid = assetUuid,
                played = played ?: throw Util.missingProperty("played", "played", reader),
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
            // Looks the constructor up by exact parameter types: eighteen properties with Long and
            // Int as primitives, then the Int mask and the marker class. If PlayStopEvent's
            // declaration no longer matches, getDeclaredConstructor throws NoSuchMethodException
            // here.
            val localConstructor: Constructor<PlayStopEvent> = this.constructorRef ?:
            PlayStopEvent::class.java.getDeclaredConstructor(String::class.java, String::class.java,
            Long::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java,
            String::class.java, Long::class.javaPrimitiveType, String::class.java,
            Int::class.javaPrimitiveType, String::class.java, String::class.java,
            Int::class.javaPrimitiveType, String::class.java, String::class.java,
            Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, String::class.java,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it

            }
            // uuid may be null and absent primitives may be 0 here; that is harmless because each
            // absent key's bit is still set. The null after event fills constructor slot 4, and
            // the final null fills the marker.
            return localConstructor.newInstance(
                assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                assetUuid,
                played ?: throw Util.missingProperty("played", "played", reader),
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
     * Writes properties in table order, always emitting "played" as a number. The unnamed fifth
     * constructor parameter is not part of the output.
     */
    override fun toJson(writer: JsonWriter, value_: PlayStopEvent?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("asset_id")
        stringAdapter.toJson(writer, value_.assetId)
        writer.name("asset_uuid")
        nullableStringAdapter.toJson(writer, value_.assetUuid)
        writer.name("played")
        longAdapter.toJson(writer, value_.played)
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
        // A null externalDeviceId goes out as a JSON null, which Moshi's writer drops along with
        // the name unless serializeNulls is on.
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
