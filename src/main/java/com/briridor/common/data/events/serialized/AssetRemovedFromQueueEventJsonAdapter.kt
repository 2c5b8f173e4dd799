/*
 * Converts AssetRemovedFromQueueEvent to and from a JSON object whose snake_case keys map onto its
 * properties. Reading matches each key against a fixed options table, decodes the value with one
 * of four shared delegate adapters, and records in a bit mask which defaulted properties were
 * present. If all of them were present, it calls the constructor directly. Otherwise it looks up
 * the Kotlin defaults constructor by reflection once, caches it, and passes the mask so that
 * absent properties take their declared defaults. Writing emits every key in the same fixed order.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.io.IOException
import java.lang.reflect.Constructor

/**
 * GENERATED CODE
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "unused")
internal class AssetRemovedFromQueueEventJsonAdapter(moshi: Moshi) :
        JsonAdapter<AssetRemovedFromQueueEvent>() {
    /**
     * A key's position in this list is the index that selectName returns, so the when branches in
     * fromJson depend on this exact order; inserting a key shifts every later branch.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "asset_id",
            "asset_uuid",
            "downloaded",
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
            "platform")
    /**
     * One adapter per value type is shared by every property of that type; the name argument
     * labels a property in lookup errors and does not limit which properties use the adapter.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "assetId")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.java, emptySet(), "downloaded")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(), "event")
    /**
     * Used for asset_uuid and external_device_id, the two properties that may hold null; every
     * other string goes through stringAdapter and is null-checked after reading.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java, emptySet(), "assetUuid")

    /**
     * Caches the reflectively found defaults constructor; volatile makes a stored reference
     * visible across threads, and if two threads race, each looks it up and stores the same
     * constructor.
     */
    @Volatile
    private var constructorRef: Constructor<AssetRemovedFromQueueEvent>? = null

    /**
     * The builder is presized to 48 characters, enough for the fixed text naming the model type.
     */
    override fun toString(): String = buildString(48) {
        append("GeneratedJsonAdapter(").append("AssetRemovedFromQueueEvent").append(')')
    }

    /**
     * Keys may arrive in any order, and a repeated key overwrites the earlier value, since each
     * branch simply reassigns its local.
     */
    override fun fromJson(reader: JsonReader): AssetRemovedFromQueueEvent {
        var assetId: String? = null
        var assetUuid: String? = null
        var downloaded: Long? = null
        // Zero is what gets passed positionally when this key is absent; the defaults constructor
        // discards it because the matching mask bit stays set.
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

        // With all bits set, every defaulted property counts as absent; each key that is read
        // clears the bit at its constructor position.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The name and value of an unknown key are consumed together, so the reader
                    // stays aligned on the next name.
                    reader.skipValue()
                }
                0 -> {
                    assetId = this.stringAdapter.fromJson(reader)
                    // Null for a required non-null key fails at once, and the error names both the
                    // Kotlin property and the JSON key.
                    if (assetId == null) {
                        throw Util.unexpectedNull("assetId", "asset_id", reader)
                    }
                }
                // No null check and no mask bit: asset_uuid is passed as read, so an absent key
                // and an explicit null both yield null.
                1 ->
                    assetUuid = this.nullableStringAdapter.fromJson(reader)
                2 -> {
                    downloaded = this.longAdapter.fromJson(reader)
                    if (downloaded == null) {
                        throw Util.unexpectedNull("downloaded", "downloaded", reader)
                    }
                }
                3 -> {
                    event = this.intAdapter.fromJson(reader)
                    if (event == null) {
                        throw Util.unexpectedNull("event", "event", reader)
                    }
                    // Bit 3 is event's constructor position, after assetId at 0, assetUuid at 1
                    // and downloaded at 2; uuid below uses bit 5 because position 4 belongs to a
                    // parameter with no JSON key.
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    uuid = this.stringAdapter.fromJson(reader)
                    if (uuid == null) {
                        throw Util.unexpectedNull("uuid", "uuid", reader)
                    }
                    mask0 = mask0 and 32.inv()
                }
                5 -> {
                    timestamp = this.longAdapter.fromJson(reader)
                    if (timestamp == null) {
                        throw Util.unexpectedNull("timestamp", "timestamp", reader)
                    }
                    mask0 = mask0 and 64.inv()
                }
                6 -> {
                    userId = this.stringAdapter.fromJson(reader)
                    if (userId == null) {
                        throw Util.unexpectedNull("userId", "user_id", reader)
                    }
                    mask0 = mask0 and 128.inv()
                }
                7 -> {
                    appState = this.intAdapter.fromJson(reader)
                    if (appState == null) {
                        throw Util.unexpectedNull("appState", "application_state", reader)
                    }
                    mask0 = mask0 and 256.inv()
                }
                8 -> {
                    deviceType = this.stringAdapter.fromJson(reader)
                    if (deviceType == null) {
                        throw Util.unexpectedNull("deviceType", "device_type", reader)
                    }
                    mask0 = mask0 and 512.inv()
                }
                9 -> {
                    os = this.stringAdapter.fromJson(reader)
                    if (os == null) {
                        throw Util.unexpectedNull("os", "operating_system", reader)
                    }
                    mask0 = mask0 and 1024.inv()
                }
                10 -> {
                    bearer = this.intAdapter.fromJson(reader)
                    if (bearer == null) {
                        throw Util.unexpectedNull("bearer", "bearer", reader)
                    }
                    mask0 = mask0 and 2048.inv()
                }
                11 -> {
                    deviceId = this.stringAdapter.fromJson(reader)
                    if (deviceId == null) {
                        throw Util.unexpectedNull("deviceId", "device_id", reader)
                    }
                    mask0 = mask0 and 4096.inv()
                }
                12 -> {
                    // Null is accepted here, but the mask bit is still cleared, so an explicit
                    // null replaces the property's default while a missing key keeps it.
                    externalDeviceId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 8192.inv()
                }
                13 -> {
                    deviceCreated = this.longAdapter.fromJson(reader)
                    if (deviceCreated == null) {
                        throw Util.unexpectedNull("deviceCreated", "device_created", reader)
                    }
                    mask0 = mask0 and 16384.inv()
                }
                14 -> {
                    userCreated = this.longAdapter.fromJson(reader)
                    if (userCreated == null) {
                        throw Util.unexpectedNull("userCreated", "user_created", reader)
                    }
                    mask0 = mask0 and 32768.inv()
                }
                15 -> {
                    clientVersion = this.stringAdapter.fromJson(reader)
                    if (clientVersion == null) {
                        throw Util.unexpectedNull("clientVersion", "client_version", reader)
                    }
                    mask0 = mask0 and 65536.inv()
                }
                16 -> {
                    platform = this.intAdapter.fromJson(reader)
                    if (platform == null) {
                        throw Util.unexpectedNull("platform", "platform", reader)
                    }
                    mask0 = mask0 and 131072.inv()
                }
            }
        }
        // By now the loop has consumed every name and value, so the reader sits at the closing
        // brace that endObject expects.
        reader.endObject()
        // Clearing bit 3 and bits 5 to 17 gives -1 - (8 + 262112) = -262121, so this matches only
        // when all 14 defaulted keys were present; the !! operators cannot fail here because each
        // of those keys stored a non-null value.
        if (mask0 == -262121) {
            return AssetRemovedFromQueueEvent(
                    assetId = assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                    assetUuid = assetUuid,
                    downloaded = downloaded ?: throw Util.missingProperty("downloaded", "downloaded", reader),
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
            @Suppress("SENSELESS_COMPARISON")
            var localConstructorRef = this.constructorRef
            if (localConstructorRef == null) {
                // The parameter types follow constructor order: the 18 property parameters,
                // including a String in fifth place that no JSON key fills, then the Int mask and
                // the marker type that select the defaults constructor.
                localConstructorRef = AssetRemovedFromQueueEvent::class.java.getDeclaredConstructor(
                        String::class.java,
                        String::class.java,
                        Long::class.javaPrimitiveType,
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
                        Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructorRef
            }
            // Arguments must follow that same order; the fifth is null and bit 4 is never cleared,
            // so that parameter always takes its default, while assetId and downloaded still throw
            // when missing because they carry no mask bits.
            return localConstructorRef.newInstance(
                    assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                    assetUuid,
                    downloaded ?: throw Util.missingProperty("downloaded", "downloaded", reader),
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
     * A null value throws instead of being written as JSON null; callers that need null handling
     * wrap this adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: AssetRemovedFromQueueEvent?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // All 17 keys are written every time in the same order as options; the fifth constructor
        // parameter has no key, so it is never written, and the nullable strings go through
        // nullableStringAdapter, which emits JSON null for a null value.
        writer.beginObject()
        writer.name("asset_id")
        this.stringAdapter.toJson(writer, value.assetId)
        writer.name("asset_uuid")
        this.nullableStringAdapter.toJson(writer, value.assetUuid)
        writer.name("downloaded")
        this.longAdapter.toJson(writer, value.downloaded)
        writer.name("event")
        this.intAdapter.toJson(writer, value.event)
        writer.name("uuid")
        this.stringAdapter.toJson(writer, value.uuid)
        writer.name("timestamp")
        this.longAdapter.toJson(writer, value.timestamp)
        writer.name("user_id")
        this.stringAdapter.toJson(writer, value.userId)
        writer.name("application_state")
        this.intAdapter.toJson(writer, value.appState)
        writer.name("device_type")
        this.stringAdapter.toJson(writer, value.deviceType)
        writer.name("operating_system")
        this.stringAdapter.toJson(writer, value.os)
        writer.name("bearer")
        this.intAdapter.toJson(writer, value.bearer)
        writer.name("device_id")
        this.stringAdapter.toJson(writer, value.deviceId)
        writer.name("external_device_id")
        this.nullableStringAdapter.toJson(writer, value.externalDeviceId)
        writer.name("device_created")
        this.longAdapter.toJson(writer, value.deviceCreated)
        writer.name("user_created")
        this.longAdapter.toJson(writer, value.userCreated)
        writer.name("client_version")
        this.stringAdapter.toJson(writer, value.clientVersion)
        writer.name("platform")
        this.intAdapter.toJson(writer, value.platform)
        writer.endObject()
    }
}
