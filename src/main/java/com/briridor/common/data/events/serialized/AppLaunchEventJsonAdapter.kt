/*
 * Converts AppLaunchEvent to and from a JSON object with snake_case keys using Moshi. fromJson
 * reads keys in any order into local holders by matching them against a fixed options table, skips
 * unknown keys, and requires eleven properties. A bit mask records which of fourteen
 * default-backed properties appeared. If all of them appeared it calls the constructor directly;
 * otherwise it calls the Kotlin default-argument constructor by reflection, looked up once and
 * cached. toJson writes every property in a fixed order, using the same four delegate adapters
 * that are resolved once from the Moshi instance.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Auto-generated JsonAdapter for [AppLaunchEvent].
 */
internal class AppLaunchEventJsonAdapter(moshi: Moshi) : JsonAdapter<AppLaunchEvent>() {

    /**
     * Caches the reflective default-argument constructor so getDeclaredConstructor runs only on
     * the first partial read. Volatile makes a stored value visible to other threads. Two threads
     * that race may each look it up and store a constructor with the same signature.
     */
    @Volatile
    private var constructorRef: Constructor<AppLaunchEvent>? = null

    /**
     * selectName returns the position of a key in this list, and the branches of fromJson depend
     * on that. For example "sdk_build" is 2 and "platform" is 24, so reordering or inserting names
     * here means renumbering every branch.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "app_launch_app_id", "app_launch_app_version", "sdk_build", "sdk_build_date",
        "sdk_build_info", "sdk_build_version", "app_launch_count",
        "device_memory_available", "device_memory_total", "device_storage_available",
        "device_storage_total", "event", "uuid", "timestamp", "user_id",
        "application_state", "device_type", "operating_system", "bearer", "device_id",
        "external_device_id", "device_created", "user_created", "client_version", "platform"
    )

    /**
     * Shared by every non-null String property. The last argument only labels this lookup, so the
     * same adapter also serves uuid, clientVersion and the others.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "appLaunchAppId")
    /**
     * Looked up with the primitive int class, because the event properties are Kotlin Int values
     * that the constructors take as primitives.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "sdkBuild")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "appLaunchCount")
    /**
     * This is the only delegate that lets a JSON null through, and it serves only
     * externalDeviceId.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "externalDeviceId")

    /**
     * Fixed label that identifies the adapter when it is printed or logged; it does not depend on
     * any value.
     */
    override fun toString(): String = "GeneratedJsonAdapter(AppLaunchEvent)"

    /**
     * Builds an AppLaunchEvent from one JSON object. A JSON null for any property other than
     * external_device_id throws through Util.unexpectedNull. When a key appears twice, the later
     * value replaces the earlier one, and its mask bit simply stays cleared.
     */
    @Suppress("FINAL_UPPER_BOUND")
    override fun fromJson(reader: JsonReader): AppLaunchEvent {
        // The eleven required holders start as null, so a null at the end means the key never
        // appeared and Util.missingProperty throws.
        var appLaunchAppId: String? = null
        var appLaunchAppVersion: String? = null
        var sdkBuild: Int? = null
        var sdkBuildDate: String? = null
        var sdkBuildInfo: String? = null
        var sdkBuildVersion: String? = null
        var appLaunchCount: Long? = null
        var deviceMemoryAvailable: Long? = null
        var deviceMemoryTotal: Long? = null
        var deviceStorageAvailable: Long? = null
        var deviceStorageTotal: Long? = null
        // Primitive holders for defaulted properties start at 0 rather than null, because the
        // reflective call unboxes them into int or long slots. The constructor ignores a slot
        // whose mask bit is still set and uses the default instead.
        var event: Int? = 0
        var uuid: String? = null
        var timestamp: Long? = 0L
        var userId: String? = null
        var appState: Int? = 0
        var os: String? = null
        var deviceType: String? = null
        var bearer: Int? = 0
        var deviceId: String? = null
        var externalDeviceId: String? = null
        var deviceCreated: Long? = 0L
        var userCreated: Long? = 0L
        var clientVersion: String? = null
        var platform: Int? = 0
        // Each cleared bit marks a parameter with a default value that was read from the JSON
        var mask0 = -1

        // beginObject and endObject make the reader reject input that is not a JSON object and
        // confirm the whole object was consumed.
        reader.beginObject()
        while (reader.hasNext()) {
            // Keys 0 to 10 are required and have no mask bit. Keys 11 to 24 each clear the bit of
            // their constructor parameter position. That position is the key index for event but
            // one higher from uuid onward, because parameter 12 has no JSON key; for example uuid
            // at index 12 clears 0x2000, which is bit 13.
            when (reader.selectName(options)) {
                // The elvis throw turns a null result into an error that names both the Kotlin
                // property and the JSON key.
                0 -> appLaunchAppId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appLaunchAppId", "app_launch_app_id", reader)
                1 -> appLaunchAppVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appLaunchAppVersion", "app_launch_app_version", reader)
                2 -> sdkBuild = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sdkBuild", "sdk_build", reader)
                3 -> sdkBuildDate = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sdkBuildDate", "sdk_build_date", reader)
                4 -> sdkBuildInfo = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sdkBuildInfo", "sdk_build_info", reader)
                5 -> sdkBuildVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sdkBuildVersion", "sdk_build_version", reader)
                6 -> appLaunchCount = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appLaunchCount", "app_launch_count", reader)
                7 -> deviceMemoryAvailable = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceMemoryAvailable", "device_memory_available", reader)
                8 -> deviceMemoryTotal = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceMemoryTotal", "device_memory_total", reader)
                9 -> deviceStorageAvailable = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceStorageAvailable", "device_storage_available", reader)
                10 -> deviceStorageTotal = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceStorageTotal", "device_storage_total", reader)
                // Clearing bit 11 tells the default-argument constructor to keep the value read
                // here rather than its own default for event.
                11 -> { event = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("event", "event", reader); mask0 = mask0 and 0x00000800.inv() }
                12 -> { uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uuid", "uuid", reader); mask0 = mask0 and 0x00002000.inv() }
                13 -> { timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp", "timestamp", reader); mask0 = mask0 and 0x00004000.inv() }
                14 -> { userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id", reader); mask0 = mask0 and 0x00008000.inv() }
                15 -> { appState = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appState", "application_state", reader); mask0 = mask0 and 0x00010000.inv() }
                16 -> { deviceType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceType", "device_type", reader); mask0 = mask0 and 0x00020000.inv() }
                17 -> { os = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("os", "operating_system", reader); mask0 = mask0 and 0x00040000.inv() }
                18 -> { bearer = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bearer", "bearer", reader); mask0 = mask0 and 0x00080000.inv() }
                19 -> { deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceId", "device_id", reader); mask0 = mask0 and 0x00100000.inv() }
                // A JSON null is accepted here and still clears bit 21. An explicit null therefore
                // replaces whatever default externalDeviceId has, while an absent key keeps that
                // default.
                20 -> { externalDeviceId = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 0x00200000.inv() }
                21 -> { deviceCreated = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceCreated", "device_created", reader); mask0 = mask0 and 0x00400000.inv() }
                22 -> { userCreated = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userCreated", "user_created", reader); mask0 = mask0 and 0x00800000.inv() }
                23 -> { clientVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("clientVersion", "client_version", reader); mask0 = mask0 and 0x01000000.inv() }
                24 -> { platform = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("platform", "platform", reader); mask0 = mask0 and 0x02000000.inv() }
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        // Worked case: if every key except "platform" is present, bit 25 stays set. mask0 then
        // becomes 0xfe0017ff, so the reflective branch runs and platform takes its default.
        reader.endObject()
        // All defaulted properties present: only the parameter not mapped to JSON keeps its default
        return if (mask0 == 0xfc0017ff.toInt()) {
            // Direct call without reflection. The casts hold because each of these holders was
            // either filled by a read or initialised to a non-null placeholder. The parameter
            // without a JSON key is not named here, so it takes its declared default.
            AppLaunchEvent(
                appLaunchAppId = appLaunchAppId ?: throw Util.missingProperty("appLaunchAppId", "app_launch_app_id", reader),
                appLaunchAppVersion = appLaunchAppVersion ?: throw Util.missingProperty("appLaunchAppVersion", "app_launch_app_version", reader),
                sdkBuild = sdkBuild ?: throw Util.missingProperty("sdkBuild", "sdk_build", reader),
                sdkBuildDate = sdkBuildDate ?: throw Util.missingProperty("sdkBuildDate", "sdk_build_date", reader),
                sdkBuildInfo = sdkBuildInfo ?: throw Util.missingProperty("sdkBuildInfo", "sdk_build_info", reader),
                sdkBuildVersion = sdkBuildVersion ?: throw Util.missingProperty("sdkBuildVersion", "sdk_build_version", reader),
                appLaunchCount = appLaunchCount ?: throw Util.missingProperty("appLaunchCount", "app_launch_count", reader),
                deviceMemoryAvailable = deviceMemoryAvailable ?: throw Util.missingProperty("deviceMemoryAvailable", "device_memory_available", reader),
                deviceMemoryTotal = deviceMemoryTotal ?: throw Util.missingProperty("deviceMemoryTotal", "device_memory_total", reader),
                deviceStorageAvailable = deviceStorageAvailable ?: throw Util.missingProperty("deviceStorageAvailable", "device_storage_available", reader),
                deviceStorageTotal = deviceStorageTotal ?: throw Util.missingProperty("deviceStorageTotal", "device_storage_total", reader),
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
            // The parameter types must match the synthetic constructor exactly. They are the 26
            // declared parameters in order, then an int for the mask, then the marker class; a
            // mismatch throws NoSuchMethodException on the first partial read.
            val constructor: Constructor<AppLaunchEvent> = this.constructorRef ?: AppLaunchEvent::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, Integer.TYPE,
                String::class.java, String::class.java, String::class.java,
                java.lang.Long.TYPE, java.lang.Long.TYPE, java.lang.Long.TYPE,
                java.lang.Long.TYPE, java.lang.Long.TYPE,
                Integer.TYPE, String::class.java, String::class.java,
                java.lang.Long.TYPE, String::class.java, Integer.TYPE,
                String::class.java, String::class.java, Integer.TYPE,
                String::class.java, String::class.java,
                java.lang.Long.TYPE, java.lang.Long.TYPE,
                String::class.java, Integer.TYPE,
                Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
            // Arguments follow constructor order. The null after event fills parameter 12, whose
            // mask bit is always set, so its default is used. mask0 comes next, and the trailing
            // null fills the marker slot.
            constructor.newInstance(
                appLaunchAppId ?: throw Util.missingProperty("appLaunchAppId", "app_launch_app_id", reader),
                appLaunchAppVersion ?: throw Util.missingProperty("appLaunchAppVersion", "app_launch_app_version", reader),
                sdkBuild ?: throw Util.missingProperty("sdkBuild", "sdk_build", reader),
                sdkBuildDate ?: throw Util.missingProperty("sdkBuildDate", "sdk_build_date", reader),
                sdkBuildInfo ?: throw Util.missingProperty("sdkBuildInfo", "sdk_build_info", reader),
                sdkBuildVersion ?: throw Util.missingProperty("sdkBuildVersion", "sdk_build_version", reader),
                appLaunchCount ?: throw Util.missingProperty("appLaunchCount", "app_launch_count", reader),
                deviceMemoryAvailable ?: throw Util.missingProperty("deviceMemoryAvailable", "device_memory_available", reader),
                deviceMemoryTotal ?: throw Util.missingProperty("deviceMemoryTotal", "device_memory_total", reader),
                deviceStorageAvailable ?: throw Util.missingProperty("deviceStorageAvailable", "device_storage_available", reader),
                deviceStorageTotal ?: throw Util.missingProperty("deviceStorageTotal", "device_storage_total", reader),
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
     * Writes the properties under the same key names fromJson accepts, so keys stay symmetric
     * between the two directions. The constructor parameter that has no JSON key is never written.
     */
    @Suppress("FINAL_UPPER_BOUND")
    override fun toJson(writer: JsonWriter, value_: AppLaunchEvent?) {
        // A null AppLaunchEvent is rejected instead of being written as a JSON null. Callers that
        // need nulls must wrap the adapter with nullSafe.
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("app_launch_app_id")
        stringAdapter.toJson(writer, value_.appLaunchAppId)
        writer.name("app_launch_app_version")
        stringAdapter.toJson(writer, value_.appLaunchAppVersion)
        writer.name("sdk_build")
        intAdapter.toJson(writer, value_.sdkBuild)
        writer.name("sdk_build_date")
        stringAdapter.toJson(writer, value_.sdkBuildDate)
        writer.name("sdk_build_info")
        stringAdapter.toJson(writer, value_.sdkBuildInfo)
        writer.name("sdk_build_version")
        stringAdapter.toJson(writer, value_.sdkBuildVersion)
        writer.name("app_launch_count")
        longAdapter.toJson(writer, value_.appLaunchCount)
        writer.name("device_memory_available")
        longAdapter.toJson(writer, value_.deviceMemoryAvailable)
        writer.name("device_memory_total")
        longAdapter.toJson(writer, value_.deviceMemoryTotal)
        writer.name("device_storage_available")
        longAdapter.toJson(writer, value_.deviceStorageAvailable)
        writer.name("device_storage_total")
        longAdapter.toJson(writer, value_.deviceStorageTotal)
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
        // This is the only property written through the nullable delegate, so it is the only one
        // whose written value may be null.
        nullableStringAdapter.toJson(writer, value_.externalDeviceId)
        writer.name("device_created")
        longAdapter.toJson(writer, value_.deviceCreated)
        writer.name("user_created")
        longAdapter.toJson(writer, value_.userCreated)
        writer.name("client_version")
        stringAdapter.toJson(writer, value_.clientVersion)
        writer.name("platform")
        intAdapter.toJson(writer, value_.platform)
        // Closing the object completes one event; the writer is left open for the caller to
        // continue or flush.
        writer.endObject()
    }
}
