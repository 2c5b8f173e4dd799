/*
 * Converts FastplayInitiatedEvent objects to and from JSON objects with snake_case keys, using
 * Moshi. fromJson reads the object once. It matches each key against a fixed name table, stores
 * the value in a local variable, and clears a bit in an int mask whenever a parameter that has a
 * Kotlin default is supplied. If every defaulted parameter was supplied, it calls the constructor
 * directly. Otherwise it looks up, caches and invokes Kotlin's default-argument constructor,
 * passing the mask so that unset parameters take their defaults. toJson writes all 25 keys in the
 * same order as the name table.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Keeps one shared adapter per value kind, reused by every field of that kind. The only state that
 * changes after construction is the cached reflective constructor.
 */
@Suppress("unused")
class FastplayInitiatedEventJsonAdapter(
    moshi: Moshi
) : JsonAdapter<FastplayInitiatedEvent>() {
    /**
     * The position of each name in this list is what selectName returns, so the when branches in
     * fromJson depend on this exact order. Inserting or reordering a name shifts every later
     * branch and its mask bit. Indexes 0 to 10 never touch the mask, while indexes 11 to 24 each
     * clear one bit.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("asset_id", "asset_uuid",
            "downloaded_fastplay_bytes", "downloaded_fastplay_seg", "drm_status",
            "expected_fastplay_bytes", "filled_fastplay_bytes", "filled_fastplay_seg",
            "play_manifest_hash", "play_manifest_url", "total_fastplay_seg", "event", "uuid",
            "timestamp", "user_id", "application_state", "device_type", "operating_system", "bearer",
            "device_id", "external_device_id", "device_created", "user_created", "client_version",
            "platform")

    /**
     * Used for every non-null String field, not only assetId. The last argument is only the field
     * name handed to Moshi for this lookup.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "assetId")

    /**
     * Shared by the two fields that accept JSON null, assetUuid and externalDeviceId. Its result
     * is stored without a null check.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "assetUuid")

    /**
     * Shared by every Long field. Any null it returns is turned into an unexpectedNull error by
     * the explicit checks in fromJson.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
            emptySet(), "downloadedFastplayBytes")

    /**
     * Shared by every Int field, with the same explicit null checks in fromJson as the Long
     * adapter.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "drmStatus")

    @Volatile
    private var constructorRef: Constructor<FastplayInitiatedEvent>? = null

    /**
     * Reads one JSON object. If a required key at index 0 or 2 to 10 is missing, missingProperty
     * is thrown at construction time, while asset_uuid may be absent. A non-nullable key that is
     * present with a JSON null throws unexpectedNull at once. Unknown keys are skipped, and a
     * repeated key overwrites the earlier value.
     */
    override fun fromJson(reader: JsonReader): FastplayInitiatedEvent {
        // Fields without defaults start as null, so the elvis checks after the loop can detect
        // that they were absent.
        var assetId: String? = null
        var assetUuid: String? = null
        var downloadedFastplayBytes: Long? = null
        var downloadedFastplaySeg: Long? = null
        var drmStatus: Int? = null
        var expectedFastplayBytes: Long? = null
        var filledFastplayBytes: Long? = null
        var filledFastplaySeg: Long? = null
        var playManifestHash: String? = null
        var playManifestUrl: String? = null
        var totalFastplaySeg: Long? = null
        // Primitive-typed defaulted fields start non-null because the reflective call unboxes each
        // argument, and a null for an int or long parameter would make newInstance throw. The
        // constructor ignores this placeholder while the field's mask bit is still set.
        var event: Int? = 0
        var uuid: String? = null
        var timestamp: Long? = 0L
        var userId: String? = null
        // These chained initialisers only copy the placeholders above. appState, bearer and
        // platform therefore start at 0, and deviceCreated and userCreated start at 0L.
        var appState: Int? = event
        var deviceType: String? = null
        var os: String? = null
        var bearer: Int? = appState
        var deviceId: String? = null
        var externalDeviceId: String? = null
        var deviceCreated: Long? = timestamp
        var userCreated: Long? = deviceCreated
        var clientVersion: String? = null
        var platform: Int? = bearer
        // All 32 bits start set, which means every defaulted parameter uses its default. Bit
        // numbers follow constructor parameter positions, not name-table indexes. event is
        // parameter 11, a String with no JSON key is parameter 12, and uuid onward are parameters
        // 13 to 25, one above their table index.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the matched index into options, or -1 for a name that is not in
            // the table.
            when (reader.selectName(options)) {
                -1 -> {
                    // Both the name and its value must be consumed, so that the next hasNext and
                    // selectName start at the following key.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // The null check turns an explicit JSON null into an error that names both the
                    // Kotlin property and the JSON key. Because assetId has no default, no mask
                    // bit is touched.
                    assetId = stringAdapter.fromJson(reader)
                    if (assetId == null) {
                        throw Util.unexpectedNull("assetId", "asset_id", reader)
                    }
                }
                // There is no null check, so a JSON null and an absent asset_uuid both leave
                // assetUuid null.
                1 -> assetUuid = nullableStringAdapter.fromJson(reader)
                2 -> {
                    downloadedFastplayBytes = longAdapter.fromJson(reader)
                    if (downloadedFastplayBytes == null) {
                        throw Util.unexpectedNull("downloadedFastplayBytes",
                                "downloaded_fastplay_bytes", reader)
                    }
                }
                3 -> {
                    downloadedFastplaySeg = longAdapter.fromJson(reader)
                    if (downloadedFastplaySeg == null) {
                        throw Util.unexpectedNull("downloadedFastplaySeg",
                                "downloaded_fastplay_seg", reader)
                    }
                }
                4 -> {
                    drmStatus = intAdapter.fromJson(reader)
                    if (drmStatus == null) {
                        throw Util.unexpectedNull("drmStatus", "drm_status", reader)
                    }
                }
                5 -> {
                    expectedFastplayBytes = longAdapter.fromJson(reader)
                    if (expectedFastplayBytes == null) {
                        throw Util.unexpectedNull("expectedFastplayBytes",
                                "expected_fastplay_bytes", reader)
                    }
                }
                6 -> {
                    filledFastplayBytes = longAdapter.fromJson(reader)
                    if (filledFastplayBytes == null) {
                        throw Util.unexpectedNull("filledFastplayBytes",
                                "filled_fastplay_bytes", reader)
                    }
                }
                7 -> {
                    filledFastplaySeg = longAdapter.fromJson(reader)
                    if (filledFastplaySeg == null) {
                        throw Util.unexpectedNull("filledFastplaySeg", "filled_fastplay_seg",
                                reader)
                    }
                }
                8 -> {
                    playManifestHash = stringAdapter.fromJson(reader)
                    if (playManifestHash == null) {
                        throw Util.unexpectedNull("playManifestHash", "play_manifest_hash",
                                reader)
                    }
                }
                9 -> {
                    playManifestUrl = stringAdapter.fromJson(reader)
                    if (playManifestUrl == null) {
                        throw Util.unexpectedNull("playManifestUrl", "play_manifest_url",
                                reader)
                    }
                }
                10 -> {
                    totalFastplaySeg = longAdapter.fromJson(reader)
                    if (totalFastplaySeg == null) {
                        throw Util.unexpectedNull("totalFastplaySeg", "total_fastplay_seg",
                                reader)
                    }
                }
                11 -> {
                    event = intAdapter.fromJson(reader)
                    if (event == null) {
                        throw Util.unexpectedNull("event", "event", reader)
                    }
                    // Bit 11 (0x800) is cleared only after a non-null value is stored, so a
                    // cleared bit always means the local holds a real value. The direct
                    // constructor path below relies on this when it uses !!.
                    mask = mask and 0xfffff7ff.toInt()
                }
                12 -> {
                    uuid = stringAdapter.fromJson(reader)
                    if (uuid == null) {
                        throw Util.unexpectedNull("uuid", "uuid", reader)
                    }
                    // uuid has table index 12 but clears bit 13 (0x2000). Bit 12 belongs to the
                    // String parameter that has no JSON key, so no key ever clears it.
                    mask = mask and 0xffffdfff.toInt()
                }
                13 -> {
                    timestamp = longAdapter.fromJson(reader)
                    if (timestamp == null) {
                        throw Util.unexpectedNull("timestamp", "timestamp", reader)
                    }
                    mask = mask and 0xffffbfff.toInt()
                }
                14 -> {
                    userId = stringAdapter.fromJson(reader)
                    if (userId == null) {
                        throw Util.unexpectedNull("userId", "user_id", reader)
                    }
                    mask = mask and 0xffff7fff.toInt()
                }
                15 -> {
                    appState = intAdapter.fromJson(reader)
                    if (appState == null) {
                        throw Util.unexpectedNull("appState", "application_state", reader)
                    }
                    mask = mask and 0xfffeffff.toInt()
                }
                16 -> {
                    deviceType = stringAdapter.fromJson(reader)
                    if (deviceType == null) {
                        throw Util.unexpectedNull("deviceType", "device_type", reader)
                    }
                    mask = mask and 0xfffdffff.toInt()
                }
                17 -> {
                    os = stringAdapter.fromJson(reader)
                    if (os == null) {
                        throw Util.unexpectedNull("os", "operating_system", reader)
                    }
                    mask = mask and 0xfffbffff.toInt()
                }
                18 -> {
                    bearer = intAdapter.fromJson(reader)
                    if (bearer == null) {
                        throw Util.unexpectedNull("bearer", "bearer", reader)
                    }
                    mask = mask and 0xfff7ffff.toInt()
                }
                19 -> {
                    deviceId = stringAdapter.fromJson(reader)
                    if (deviceId == null) {
                        throw Util.unexpectedNull("deviceId", "device_id", reader)
                    }
                    mask = mask and 0xffefffff.toInt()
                }
                20 -> {
                    externalDeviceId = nullableStringAdapter.fromJson(reader)
                    // Unlike the other defaulted fields, this bit is cleared even when the JSON
                    // value is null. An explicit null is therefore passed through instead of the
                    // constructor default.
                    mask = mask and 0xffdfffff.toInt()
                }
                21 -> {
                    deviceCreated = longAdapter.fromJson(reader)
                    if (deviceCreated == null) {
                        throw Util.unexpectedNull("deviceCreated", "device_created", reader)
                    }
                    mask = mask and 0xffbfffff.toInt()
                }
                22 -> {
                    userCreated = longAdapter.fromJson(reader)
                    if (userCreated == null) {
                        throw Util.unexpectedNull("userCreated", "user_created", reader)
                    }
                    mask = mask and 0xff7fffff.toInt()
                }
                23 -> {
                    clientVersion = stringAdapter.fromJson(reader)
                    if (clientVersion == null) {
                        throw Util.unexpectedNull("clientVersion", "client_version", reader)
                    }
                    mask = mask and 0xfeffffff.toInt()
                }
                24 -> {
                    platform = intAdapter.fromJson(reader)
                    if (platform == null) {
                        throw Util.unexpectedNull("platform", "platform", reader)
                    }
                    mask = mask and 0xfdffffff.toInt()
                }
            }
        }
        // Construction happens only after the whole object is consumed. The required-field checks
        // below therefore see final values, including overwrites from repeated keys.
        reader.endObject()

        // The target value has bits 0 to 10, 12 and 26 to 31 set and bits 11 and 13 to 25 clear,
        // since the loop never clears the set ones. It matches only when every defaulted key from
        // event to platform was read. For example, input missing only platform leaves bit 25 set,
        // which gives 0xfe0017ff and takes the reflective branch.
        return if (mask == 0xfc0017ff.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            FastplayInitiatedEvent(
              assetId = assetId ?: throw Util.missingProperty("assetId", "asset_id",
                  reader),
              assetUuid = assetUuid,
              downloadedFastplayBytes = downloadedFastplayBytes ?:
                  throw Util.missingProperty("downloadedFastplayBytes",
                          "downloaded_fastplay_bytes", reader),
              downloadedFastplaySeg = downloadedFastplaySeg ?: throw
              Util.missingProperty("downloadedFastplaySeg", "downloaded_fastplay_seg", reader),
              drmStatus = drmStatus ?: throw Util.missingProperty("drmStatus", "drm_status",
                  reader),
              expectedFastplayBytes = expectedFastplayBytes ?: throw
              Util.missingProperty("expectedFastplayBytes", "expected_fastplay_bytes", reader),
              filledFastplayBytes = filledFastplayBytes ?: throw
              Util.missingProperty("filledFastplayBytes", "filled_fastplay_bytes", reader),
              filledFastplaySeg = filledFastplaySeg ?: throw
              Util.missingProperty("filledFastplaySeg", "filled_fastplay_seg", reader),
              playManifestHash = playManifestHash ?: throw
              Util.missingProperty("playManifestHash", "play_manifest_hash", reader),
              playManifestUrl = playManifestUrl ?: throw
              Util.missingProperty("playManifestUrl", "play_manifest_url", reader),
              totalFastplaySeg = totalFastplaySeg ?: throw
              Util.missingProperty("totalFastplaySeg", "total_fastplay_seg", reader),
              event = event!!,
              uuid = uuid as String,
              timestamp = timestamp!!,
              userId = userId as String,
              appState = appState!!,
              deviceType = deviceType as String,
              os = os as String,
              bearer = bearer!!,
              deviceId = deviceId as String,
              externalDeviceId = externalDeviceId,
              deviceCreated = deviceCreated!!,
              userCreated = userCreated!!,
              clientVersion = clientVersion as String,
              platform = platform!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?:
                FastplayInitiatedEvent::class.java.getDeclaredConstructor(
                    String::class.java, String::class.java, Long::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType, Long::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType, String::class.java, String::class.java,
                    Long::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java,
                    String::class.java, Long::class.javaPrimitiveType, String::class.java,
                    Int::class.javaPrimitiveType, String::class.java, String::class.java,
                    Int::class.javaPrimitiveType, String::class.java, String::class.java,
                    Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, String::class.java,
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Arguments follow the parameter list looked up above. First come the 26 constructor
            // values, with null in position 12 for the parameter that has no JSON key. Then comes
            // the mask, which tells the constructor which parameters to default, and finally null
            // for the marker parameter. Required fields are still checked here, so a missing
            // asset_id throws missingProperty before newInstance runs.
            localConstructor.newInstance(
                assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                assetUuid,
                downloadedFastplayBytes ?: throw Util.missingProperty("downloadedFastplayBytes",
                        "downloaded_fastplay_bytes", reader),
                downloadedFastplaySeg ?: throw Util.missingProperty("downloadedFastplaySeg",
                        "downloaded_fastplay_seg", reader),
                drmStatus ?: throw Util.missingProperty("drmStatus", "drm_status", reader),
              expectedFastplayBytes ?: throw Util.missingProperty("expectedFastplayBytes",
                      "expected_fastplay_bytes", reader),
              filledFastplayBytes ?: throw Util.missingProperty("filledFastplayBytes",
                      "filled_fastplay_bytes", reader),
              filledFastplaySeg ?: throw Util.missingProperty("filledFastplaySeg",
                      "filled_fastplay_seg", reader),
              playManifestHash ?: throw Util.missingProperty("playManifestHash",
                      "play_manifest_hash", reader),
              playManifestUrl ?: throw Util.missingProperty("playManifestUrl",
                      "play_manifest_url", reader),
              totalFastplaySeg ?: throw Util.missingProperty("totalFastplaySeg",
                      "total_fastplay_seg", reader),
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
              mask,
              null
            )
        }
    }

    /**
     * Writes every property unconditionally, in name-table order, through the same shared adapters
     * as fromJson. The constructor parameter at position 12 has no key and is not written, so
     * reading this output back through fromJson leaves it at its default.
     */
    override fun toJson(writer: JsonWriter, value_: FastplayInitiatedEvent?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // These key strings must match those in options exactly. Otherwise fromJson would skip
        // this method's output as unknown keys, and the required ones would then fail with
        // missingProperty.
        writer.name("asset_id")
        stringAdapter.toJson(writer, value_.assetId)
        writer.name("asset_uuid")
        nullableStringAdapter.toJson(writer, value_.assetUuid)
        writer.name("downloaded_fastplay_bytes")
        longAdapter.toJson(writer, value_.downloadedFastplayBytes)
        writer.name("downloaded_fastplay_seg")
        longAdapter.toJson(writer, value_.downloadedFastplaySeg)
        writer.name("drm_status")
        intAdapter.toJson(writer, value_.drmStatus)
        writer.name("expected_fastplay_bytes")
        longAdapter.toJson(writer, value_.expectedFastplayBytes)
        writer.name("filled_fastplay_bytes")
        longAdapter.toJson(writer, value_.filledFastplayBytes)
        writer.name("filled_fastplay_seg")
        longAdapter.toJson(writer, value_.filledFastplaySeg)
        writer.name("play_manifest_hash")
        stringAdapter.toJson(writer, value_.playManifestHash)
        writer.name("play_manifest_url")
        stringAdapter.toJson(writer, value_.playManifestUrl)
        writer.name("total_fastplay_seg")
        longAdapter.toJson(writer, value_.totalFastplaySeg)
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
     * Returns a fixed label naming the adapted type, with no field values.
     */
    override fun toString(): String {
        return "GeneratedJsonAdapter(FastplayInitiatedEvent)"
    }
}
