/*
 * Converts DownloadCompleteEvent objects to and from JSON objects with snake_case keys using
 * Moshi. The init block builds the key table and one delegate adapter per value type, and fromJson
 * and toJson then share these read-only delegates on every call. fromJson reads keys in any order
 * into local variables and records in a bit mask which defaulted properties appeared. It then
 * calls either the primary constructor directly or, when any default must be applied, a defaults
 * constructor found by reflection and cached in constructorRef. toJson writes all nineteen keys in
 * a fixed order.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi adapter for serializing and deserializing DownloadCompleteEvents.
 */
class DownloadCompleteEventJsonAdapter(moshi: Moshi) :
    JsonAdapter<DownloadCompleteEvent>() {
    /**
     * Key table for selectName. The position of each name is the index matched by the when
     * branches in fromJson, so reordering the names requires renumbering those branches.
     */
    private val options: JsonReader.Options
    private val stringAdapter: JsonAdapter<String>
    /**
     * Serves assetUuid and externalDeviceId, the only two properties that accept JSON null.
     * Properties read through stringAdapter treat a null result as an error in fromJson.
     */
    private val nullableStringAdapter: JsonAdapter<String?>
    private val longAdapter: JsonAdapter<Long>
    private val doubleAdapter: JsonAdapter<Double>
    private val intAdapter: JsonAdapter<Int>
    @Volatile
    private var constructorRef: Constructor<DownloadCompleteEvent>? = null

    init {
        options = JsonReader.Options.of("asset_id", "asset_uuid", "current_size", "asset_duration", "download_elapse", "event",
            "uuid", "timestamp", "user_id", "application_state",
            "device_type", "operating_system", "bearer", "device_id", "external_device_id",
            "device_created", "user_created", "client_version", "platform")
        // Each delegate is shared by every property of its type; the property name passed here is
        // only the first such property.
        stringAdapter = moshi.adapter(String::class.java, emptySet(), "assetId")
        nullableStringAdapter = moshi.adapter(String::class.java, emptySet(), "assetUuid")
        longAdapter = moshi.adapter(Long::class.java, emptySet(), "currentSize")
        doubleAdapter = moshi.adapter(Double::class.java, emptySet(), "assetDuration")
        intAdapter = moshi.adapter(Int::class.java, emptySet(), "downloadElapse")
    }

    override fun toString(): String {
        // The initial capacity 43 equals the result's length: 21 characters for
        // "GeneratedJsonAdapter(", 21 for "DownloadCompleteEvent" and 1 for the closing
        // parenthesis.
        return buildString(43) { append("GeneratedJsonAdapter(").append("DownloadCompleteEvent").append(')') }
    }

    /**
     * Unknown keys are skipped, and a later duplicate key overwrites an earlier one. A JSON null
     * for any non-nullable property throws at once through Util.unexpectedNull. After the object
     * ends, a missing assetId, currentSize, assetDuration or downloadElapse throws through
     * Util.missingProperty, while a missing assetUuid simply stays null.
     */
    override fun fromJson(reader: JsonReader): DownloadCompleteEvent {
        // Required properties start as null so that a key that never appears can be detected after
        // the loop.
        var assetId: String? = null
        var assetUuid: String? = null
        var currentSize: Long? = null
        var assetDuration: Double? = null
        var downloadElapse: Int? = null
        // The 0 and 0L starting values of defaulted properties never reach the result. While a
        // property's mask bit stays set, the defaults constructor ignores the passed value and
        // applies the class's own default.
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
        // Each bit cleared in mask0 marks a defaulted constructor parameter that was present in the JSON.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 for a name that is not in the
            // table.
            when (reader.selectName(options)) {
                0 -> {
                    assetId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("assetId", "asset_id", reader)
                }
                1 -> assetUuid = nullableStringAdapter.fromJson(reader)
                2 -> currentSize = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("currentSize", "current_size", reader)
                3 -> assetDuration = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("assetDuration", "asset_duration", reader)
                4 -> downloadElapse = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("downloadElapse", "download_elapse", reader)
                5 -> {
                    event = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("event", "event", reader)
                    // -33 is ~32, so this clears bit 5, which is event's position among the
                    // constructor parameters. Each later branch clears the bit for its own
                    // parameter position, from bit 7 for uuid up to bit 19 for platform. Bit 6 is
                    // never cleared because parameter 6 has no JSON key.
                    mask0 = mask0 and -33
                }
                6 -> {
                    uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uuid", "uuid", reader)
                    mask0 = mask0 and -129
                }
                7 -> {
                    timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp", "timestamp", reader)
                    mask0 = mask0 and -257
                }
                8 -> {
                    userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id", reader)
                    mask0 = mask0 and -513
                }
                9 -> {
                    appState = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appState", "application_state", reader)
                    mask0 = mask0 and -1025
                }
                10 -> {
                    deviceType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceType", "device_type", reader)
                    mask0 = mask0 and -2049
                }
                11 -> {
                    os = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("os", "operating_system", reader)
                    mask0 = mask0 and -4097
                }
                12 -> {
                    bearer = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bearer", "bearer", reader)
                    mask0 = mask0 and -8193
                }
                13 -> {
                    deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceId", "device_id", reader)
                    mask0 = mask0 and -16385
                }
                14 -> {
                    externalDeviceId = nullableStringAdapter.fromJson(reader)
                    // An explicit JSON null is accepted here and still clears bit 15, so the null
                    // replaces the property's default instead of letting the default apply.
                    mask0 = mask0 and -32769
                }
                15 -> {
                    deviceCreated = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceCreated", "device_created", reader)
                    mask0 = mask0 and -65537
                }
                16 -> {
                    userCreated = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userCreated", "user_created", reader)
                    mask0 = mask0 and -131073
                }
                17 -> {
                    clientVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("clientVersion", "client_version", reader)
                    mask0 = mask0 and -262145
                }
                18 -> {
                    platform = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("platform", "platform", reader)
                    mask0 = mask0 and -524289
                }
                -1 -> {
                    // The unknown name and its whole value, including any nested object or array,
                    // are both consumed so that the loop resumes at the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -1048481 is ~1048480, and 1048480 = 32 + (2^20 - 2^7) covers bit 5 and bits 7 through
        // 19. The mask reaches this value only when all fourteen defaulted keys appeared, which
        // leaves just bit 6 set. In that case the primary constructor is called with named
        // arguments, and parameter 6 takes its default without reflection.
        return if (mask0 == -1048481) {
            // The casts below only drop nullability: a cleared mask bit proves that each of these
            // keys was read, and each of those reads rejected null.
            DownloadCompleteEvent(
                assetId = assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                assetUuid = assetUuid,
                currentSize = currentSize ?: throw Util.missingProperty("currentSize", "current_size", reader),
                assetDuration = assetDuration ?: throw Util.missingProperty("assetDuration", "asset_duration", reader),
                downloadElapse = downloadElapse ?: throw Util.missingProperty("downloadElapse", "download_elapse", reader),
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
        } else {
            // The types mirror the defaults constructor: the nineteen properties plus a seventh
            // String parameter with no JSON key, then the Int mask and the marker type. If the
            // event's constructor changes, these types, the bit numbers and the argument list
            // below must change together, or getDeclaredConstructor throws NoSuchMethodException.
            val localConstructor = (constructorRef
                ?: DownloadCompleteEvent::class.java.getDeclaredConstructor(
                    String::class.java, String::class.java, Long::class.javaPrimitiveType,
                    Double::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.java,
                    String::class.java, String::class.java, Long::class.javaPrimitiveType, String::class.java,
                    Int::class.java, String::class.java, String::class.java, Int::class.java, String::class.java,
                    String::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType,
                    String::class.java, Int::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { constructorRef = it })
            // Arguments follow parameter order. The null in seventh place fills the parameter that
            // has no JSON key, which bit 6 of mask0 tells the constructor to default, and the
            // trailing null fills the marker slot.
            localConstructor.newInstance(
                assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                assetUuid,
                currentSize ?: throw Util.missingProperty("currentSize", "current_size", reader),
                assetDuration ?: throw Util.missingProperty("assetDuration", "asset_duration", reader),
                downloadElapse ?: throw Util.missingProperty("downloadElapse", "download_elapse", reader),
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
     * Keys are written in the same order as options. A null event throws NullPointerException
     * instead of writing JSON null, so callers that need nullable values wrap the adapter with
     * nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: DownloadCompleteEvent?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("asset_id")
        stringAdapter.toJson(writer, value_.assetId)
        writer.name("asset_uuid")
        // assetUuid and externalDeviceId go through nullableStringAdapter because their values may
        // be null.
        nullableStringAdapter.toJson(writer, value_.assetUuid)
        writer.name("current_size")
        longAdapter.toJson(writer, value_.currentSize)
        writer.name("asset_duration")
        doubleAdapter.toJson(writer, value_.assetDuration)
        writer.name("download_elapse")
        intAdapter.toJson(writer, value_.downloadElapse)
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
        // Each value is written through the same delegate instance that fromJson reads that
        // property with, so the keys written here can be read back by fromJson.
        intAdapter.toJson(writer, value_.platform)
        writer.endObject()
    }
}
