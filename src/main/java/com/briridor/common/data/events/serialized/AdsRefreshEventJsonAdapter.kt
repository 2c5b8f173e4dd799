/*
 * Converts AdsRefreshEvent to and from a JSON object with snake_case keys using Moshi. fromJson
 * matches each key against the shared options table and stores its value in a local variable. It
 * records in a bitmask which defaulted properties were read. At the end it either calls the
 * constructor directly or, when some defaulted value was absent, calls the Kotlin synthetic
 * defaults constructor, which it finds by reflection once and caches in constructorRef. toJson
 * writes the same 20 keys in the same fixed order.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Apart from the lazily cached constructor, the adapter keeps no per-call state; every parse works
 * only on locals of fromJson.
 */
@Suppress("unused")
class AdsRefreshEventJsonAdapter(moshi: Moshi) : JsonAdapter<AdsRefreshEvent>() {

    /**
     * Each name's position is the index selectName returns, so this order must match the when
     * branches 0 to 19 in fromJson; reordering one side alone assigns values to the wrong
     * properties.
     */
    private val options = JsonReader.Options.of(
            "asset_id", "asset_uuid", "ads_provider",
            "ads_refresh_status", "ads_refresh_duration_seconds", "ads_refresh_media_count",
            "event", "uuid", "timestamp", "user_id", "application_state", "device_type",
            "operating_system", "bearer", "device_id", "external_device_id", "device_created",
            "user_created", "client_version", "platform"
    )
    /**
     * There is one adapter per value type, shared by every property of that type; the third
     * argument is only a label for lookup errors, so this adapter also serves uuid, userId and
     * clientVersion.
     */
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "assetId")
    /**
     * Used for asset_uuid and external_device_id, the only two keys whose JSON null is accepted
     * rather than rejected.
     */
    private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(), "assetUuid")
    private val intAdapter = moshi.adapter<Int>(Int::class.java, emptySet(), "adsProvider")
    private val longAdapter = moshi.adapter<Long>(Long::class.java, emptySet(), "timestamp")
    private val doubleAdapter = moshi.adapter<Double>(Double::class.java, emptySet(), "adsRefreshDurationSeconds")

    /**
     * Filled on first use by the reflective path; concurrent first calls may each look it up, and
     * later calls reuse whichever reference was stored.
     */
    @Volatile
    private var constructorRef: Constructor<AdsRefreshEvent>? = null

    /**
     * Unknown keys are skipped, JSON nulls for non-null properties fail immediately, and absent
     * required properties fail after the object is closed.
     */
    override fun fromJson(reader: JsonReader): AdsRefreshEvent {
        // Properties 0 to 5 start as null and are not tracked by the mask, so an absent one is
        // caught only by the missingProperty checks after the loop.
        var assetId: String? = null
        var assetUuid: String? = null
        var adsProvider: Int? = null
        var adsRefreshStatus: Int? = null
        var adsRefreshDuration: Double? = null
        var adsRefreshMediaCount: Int? = null
        // Defaulted properties start with a placeholder such as 0 or null; if the key is absent,
        // its mask bit stays set and the constructor default replaces the placeholder.
        var event: Int? = 0
        var uuid: String? = null
        var timestamp: Long? = 0L
        var userId: String? = null
        var appState: Int? = 0
        var deviceType: String? = null
        var os: String? = null
        var bearer: Int? = 0
        var deviceId: String? = null
        var deviceExternalId: String? = null
        var deviceCreated: Long? = 0
        var userCreated: Long? = 0
        var clientVersion: String? = null
        var platform: Int? = 0
        // Starting at -1 sets every bit. Bit n stands for constructor parameter n, and reading a
        // key clears its bit; for example, event is parameter 6, so reading it clears 0x40.
        var mask = -1

        reader.beginObject()
        // With a duplicate key the later value overwrites the earlier one, and clearing the same
        // bit twice changes nothing.
        while (reader.hasNext())
            when (reader.selectName(options)) {
                // A JSON null here fails at once with unexpectedNull naming both the property and
                // the key, rather than surfacing later as a missing property.
                0 -> assetId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("assetId", "asset_id", reader)
                1 -> assetUuid = nullableStringAdapter.fromJson(reader)
                2 -> adsProvider = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("adsProvider", "ads_provider", reader)
                3 -> adsRefreshStatus = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("adsRefreshStatus", "ads_refresh_status", reader)
                4 -> adsRefreshDuration = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("adsRefreshDurationSeconds", "ads_refresh_duration_seconds", reader)
                5 -> adsRefreshMediaCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("adsRefreshMediaCount", "ads_refresh_media_count", reader)
                6 -> { event = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("event", "event", reader); mask = mask and 0x40.inv()}
                7 -> { uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uuid", "uuid", reader); mask = mask and 0x100.inv() }
                8 -> { timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp", "timestamp", reader); mask = mask and 0x200.inv() }
                9 -> { userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id", reader); mask = mask and 0x400.inv() }
                10 -> { appState = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appState", "application_state", reader); mask = mask and 0x800.inv() }
                11 -> { deviceType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceType", "device_type", reader); mask = mask and 0x1000.inv() }
                12 -> { os = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("os", "operating_system", reader); mask = mask and 0x2000.inv() }
                13 -> { bearer = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bearer", "bearer", reader); mask = mask and 0x4000.inv() }
                14 -> { deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceId", "device_id", reader); mask = mask and 0x8000.inv() }
                // An explicit JSON null still clears the bit, so null replaces the constructor
                // default; only an absent key keeps the default.
                15 -> { deviceExternalId = nullableStringAdapter.fromJson(reader); mask = mask and 0x10000.inv() }
                16 -> { deviceCreated = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceCreated", "device_created", reader); mask = mask and 0x20000.inv() }
                17 -> { userCreated = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userCreated", "user_created", reader); mask = mask and 0x40000.inv() }
                18 -> { clientVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("clientVersion", "client_version", reader); mask = mask and 0x80000.inv() }
                19 -> { platform = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("platform", "platform", reader); mask = mask and 0x100000.inv() }
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        reader.endObject()
        // Every defaulted property except the unserialized one was present
        if (mask == -2096961) {
            // This is the fast path, with no reflection. Each !! holds because a cleared bit means
            // the key was read through a throwing null check. The required properties still need
            // their own checks, since the mask does not cover them.
            return AdsRefreshEvent(
                    assetId = assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                    assetUuid = assetUuid,
                    adsProvider = adsProvider ?: throw Util.missingProperty("adsProvider", "ads_provider", reader),
                    adsRefreshStatus = adsRefreshStatus ?: throw Util.missingProperty("adsRefreshStatus", "ads_refresh_status", reader),
                    adsRefreshDurationSeconds = adsRefreshDuration ?: throw Util.missingProperty("adsRefreshDurationSeconds", "ads_refresh_duration_seconds", reader),
                    adsRefreshMediaCount = adsRefreshMediaCount ?: throw Util.missingProperty("adsRefreshMediaCount", "ads_refresh_media_count", reader),
                    event = event!!,
                    uuid = uuid!!,
                    timestamp = timestamp!!,
                    userId = userId!!,
                    appState = appState!!,
                    deviceType = deviceType!!,
                    os = os!!,
                    bearer = bearer!!,
                    deviceId = deviceId!!,
                    externalDeviceId = deviceExternalId,
                    deviceCreated = deviceCreated!!,
                    userCreated = userCreated!!,
                    clientVersion = clientVersion!!,
                    platform = platform!!
            )
        }

        // This is the slow path, reached when at least one defaulted key was absent.
        var constructor: Constructor<AdsRefreshEvent>? = constructorRef
        if (constructor == null) {
            // The types are the 21 constructor parameters in declaration order, then an Int mask
            // and the marker type. That is the shape of the Kotlin synthetic defaults constructor,
            // so the list must change whenever the class's constructor does.
            constructor = AdsRefreshEvent::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Double::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    String::class.java,
                    String::class.java,
                    Long::class.javaPrimitiveType,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    String::class.java,
                    String::class.java,
                    Long::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        }
        // The arguments follow the same order as the types. The null at index 7 stands for the
        // property with no JSON key; its mask bit is set, so its default applies. The final null
        // fills the marker slot. Exceptions thrown inside the constructor reach callers wrapped in
        // InvocationTargetException, as with any reflective call.
        return constructor.newInstance(
                assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                assetUuid,
                adsProvider ?: throw Util.missingProperty("adsProvider", "ads_provider", reader),
                adsRefreshStatus ?: throw Util.missingProperty("adsRefreshStatus", "ads_refresh_status", reader),
                adsRefreshDuration ?: throw Util.missingProperty("adsRefreshDurationSeconds", "ads_refresh_duration_seconds", reader),
                adsRefreshMediaCount ?: throw Util.missingProperty("adsRefreshMediaCount", "ads_refresh_media_count", reader),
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
                deviceExternalId,
                deviceCreated,
                userCreated,
                clientVersion,
                platform,
                mask,
                null
        )
    }

    /**
     * A null value is rejected instead of written. The property at constructor index 7 is never
     * written, so a round trip through fromJson gives it its default again.
     */
    override fun toJson(writer: JsonWriter, value_: AdsRefreshEvent?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("asset_id")
        stringAdapter.toJson(writer, value_.assetId)
        writer.name("asset_uuid")
        nullableStringAdapter.toJson(writer, value_.assetUuid)
        writer.name("ads_provider")
        intAdapter.toJson(writer, value_.adsProvider)
        writer.name("ads_refresh_status")
        intAdapter.toJson(writer, value_.adsRefreshStatus)
        writer.name("ads_refresh_duration_seconds")
        doubleAdapter.toJson(writer, value_.adsRefreshDurationSeconds)
        writer.name("ads_refresh_media_count")
        intAdapter.toJson(writer, value_.adsRefreshMediaCount)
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

    /**
     * Returns a fixed label naming the target type, without any field values.
     */
    override fun toString(): String {
        return "GeneratedJsonAdapter(AdsRefreshEvent)"
    }
}
