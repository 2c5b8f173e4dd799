/*
 * Converts FastplayTriggeredEvent to and from a JSON object with snake_case keys, using shared
 * Moshi adapters for the String, nullable String, Int and Long fields. fromJson reads keys in any
 * order into locals and records which defaultable fields it saw in a bit mask. If every one of
 * them was present, it calls the constructor directly. Otherwise it looks up the synthetic
 * defaults constructor by reflection and passes the mask, so absent fields take their defaults.
 * toJson writes all sixteen keys in a fixed order, and the cached constructor is the only field
 * that changes after construction.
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

/** GENERATED **/
class FastplayTriggeredEventJsonAdapter(moshi: Moshi) : JsonAdapter<FastplayTriggeredEvent>() {
    /**
     * The position of each key here is the index selectName returns, so the numbered when branches
     * in fromJson depend on this exact order. Inserting a key in the middle shifts every later
     * branch.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("asset_id", "asset_uuid", "event", "uuid", "timestamp", "user_id", "application_state", "device_type", "operating_system", "bearer", "device_id", "external_device_id", "device_created", "user_created", "client_version", "platform")
    /**
     * Serves every non-null String field; a JSON null read through it is caught by the
     * unexpectedNull checks in fromJson.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "assetId")
    /**
     * Used for asset_uuid and external_device_id, the two fields that accept JSON null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java, emptySet(), "assetUuid")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType, emptySet(), "event")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.javaPrimitiveType, emptySet(), "timestamp")
    /**
     * Filled lazily by fromJson the first time a defaultable field is absent. Volatile makes a
     * constructor stored by one thread visible to others, and a race only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<FastplayTriggeredEvent>? = null

    /**
     * Capacity 44 is the exact length of "GeneratedJsonAdapter(FastplayTriggeredEvent)": 21 + 22 +
     * 1 characters.
     */
    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("FastplayTriggeredEvent").append(')')
    }

    override fun fromJson(reader: JsonReader): FastplayTriggeredEvent {
        var assetId: String? = null
        var assetUuid: String? = null
        // Primitive locals start at 0 instead of null because the reflective call unboxes them. An
        // absent field still passes 0, and its set mask bit makes the constructor use the default
        // instead.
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
        // Each bit stands for one constructor parameter, and a set bit means "use the default".
        // Reading a defaultable field clears its bit, e.g. event clears bit 2 with 0xfffffffb.
        // Bits 0, 1 and 3 are never cleared.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // An unknown key gives -1 and is skipped together with its value. A repeated key
            // overwrites the earlier value, and clearing its bit again changes nothing.
            when (reader.selectName(this.options)) {
                0 -> {
                    assetId = this.stringAdapter.fromJson(reader)
                    if (assetId == null) {
                        // An explicit JSON null for a non-null field fails at once; an absent
                        // asset_id is caught only after the loop.
                        throw unexpectedNull("assetId", "asset_id", reader)
                    }
                }
                // asset_uuid clears no mask bit, so when absent it is passed as null rather than
                // replaced by a default.
                1 -> assetUuid = this.nullableStringAdapter.fromJson(reader)
                2 -> {
                    event = this.intAdapter.fromJson(reader)
                    if (event == null) {
                        throw unexpectedNull("event", "event", reader)
                    }
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    uuid = this.stringAdapter.fromJson(reader)
                    if (uuid == null) {
                        throw unexpectedNull("uuid", "uuid", reader)
                    }
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                4 -> {
                    timestamp = this.longAdapter.fromJson(reader)
                    if (timestamp == null) {
                        throw unexpectedNull("timestamp", "timestamp", reader)
                    }
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                5 -> {
                    userId = this.stringAdapter.fromJson(reader)
                    if (userId == null) {
                        throw unexpectedNull("userId", "user_id", reader)
                    }
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                6 -> {
                    appState = this.intAdapter.fromJson(reader)
                    if (appState == null) {
                        throw unexpectedNull("appState", "application_state", reader)
                    }
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                7 -> {
                    deviceType = this.stringAdapter.fromJson(reader)
                    if (deviceType == null) {
                        throw unexpectedNull("deviceType", "device_type", reader)
                    }
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                8 -> {
                    os = this.stringAdapter.fromJson(reader)
                    if (os == null) {
                        throw unexpectedNull("os", "operating_system", reader)
                    }
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                9 -> {
                    bearer = this.intAdapter.fromJson(reader)
                    if (bearer == null) {
                        throw unexpectedNull("bearer", "bearer", reader)
                    }
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                10 -> {
                    deviceId = this.stringAdapter.fromJson(reader)
                    if (deviceId == null) {
                        throw unexpectedNull("deviceId", "device_id", reader)
                    }
                    mask0 = mask0 and 0xfffff7ff.toInt()
                }
                11 -> {
                    externalDeviceId = this.nullableStringAdapter.fromJson(reader)
                    // The bit is cleared even when the value is null, so an explicit JSON null
                    // replaces the default while an absent key keeps it.
                    mask0 = mask0 and 0xffffefff.toInt()
                }
                12 -> {
                    deviceCreated = this.longAdapter.fromJson(reader)
                    if (deviceCreated == null) {
                        throw unexpectedNull("deviceCreated", "device_created", reader)
                    }
                    mask0 = mask0 and 0xffffdfff.toInt()
                }
                13 -> {
                    userCreated = this.longAdapter.fromJson(reader)
                    if (userCreated == null) {
                        throw unexpectedNull("userCreated", "user_created", reader)
                    }
                    mask0 = mask0 and 0xffffbfff.toInt()
                }
                14 -> {
                    clientVersion = this.stringAdapter.fromJson(reader)
                    if (clientVersion == null) {
                        throw unexpectedNull("clientVersion", "client_version", reader)
                    }
                    mask0 = mask0 and 0xffff7fff.toInt()
                }
                15 -> {
                    platform = this.intAdapter.fromJson(reader)
                    if (platform == null) {
                        throw unexpectedNull("platform", "platform", reader)
                    }
                    mask0 = mask0 and 0xfffeffff.toInt()
                }
                -1 -> {
                    // The name must be consumed before its value can be skipped.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -131061 is -1 with bits 2 and 4 through 16 cleared (4 + 131056 = 131060 removed),
        // meaning every defaultable field appeared. The casts and !! below then cannot fail,
        // because each of those values was assigned and null-checked.
        if (mask0 == -131061) {
            if (assetId == null) {
                throw missingProperty("assetId", "asset_id", reader)
            }
            // The fourth constructor parameter is not in the JSON and keeps its default value
            return FastplayTriggeredEvent(assetId = assetId, assetUuid = assetUuid, event = event!!, uuid = uuid as String, timestamp = timestamp!!, userId = userId as String, appState = appState!!, deviceType = deviceType as String, os = os as String, bearer = bearer!!, deviceId = deviceId as String, externalDeviceId = externalDeviceId, deviceCreated = deviceCreated!!, userCreated = userCreated!!, clientVersion = clientVersion as String, platform = platform!!)
        } else {
            // Reading into a local touches the volatile field once and lets the null check hold
            // for the rest of the branch.
            var localConstructorRef = this.constructorRef
            if (localConstructorRef == null) {
                // The signature lists the 17 declared parameters, then an Int mask and the
                // DefaultConstructorMarker class. That is why a String sits fourth, between event
                // and uuid.
                localConstructorRef = FastplayTriggeredEvent::class.java.getDeclaredConstructor(String::class.java, String::class.java, Int::class.javaPrimitiveType, String::class.java, String::class.java, Long::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType, String::class.java, String::class.java, Int::class.javaPrimitiveType, String::class.java, String::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructorRef
            }

            // asset_id has no default and no mask bit, so its absence is an error on both paths.
            if (assetId == null) {
                throw missingProperty("assetId", "asset_id", reader)
            }
            // The null in fourth position is the parameter with no JSON key; its bit 3 stays set,
            // so it gets its default. The trailing null fills the marker slot.
            return localConstructorRef!!.newInstance(assetId, assetUuid, event, null, uuid, timestamp, userId, appState, deviceType, os, bearer, deviceId, externalDeviceId, deviceCreated, userCreated, clientVersion, platform, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: FastplayTriggeredEvent?) {
        // Nullable values are not written as JSON null here; wrapping the adapter with nullSafe
        // handles them before this method is reached.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written, so output from this method reads back through the direct
        // constructor path in fromJson. The fourth constructor parameter is neither written nor
        // read and comes back as its default.
        writer.beginObject()
        writer.name("asset_id")
        this.stringAdapter.toJson(writer, value_.assetId)
        writer.name("asset_uuid")
        this.nullableStringAdapter.toJson(writer, value_.assetUuid)
        writer.name("event")
        this.intAdapter.toJson(writer, value_.event)
        writer.name("uuid")
        this.stringAdapter.toJson(writer, value_.uuid)
        writer.name("timestamp")
        this.longAdapter.toJson(writer, value_.timestamp)
        writer.name("user_id")
        this.stringAdapter.toJson(writer, value_.userId)
        writer.name("application_state")
        this.intAdapter.toJson(writer, value_.appState)
        writer.name("device_type")
        this.stringAdapter.toJson(writer, value_.deviceType)
        writer.name("operating_system")
        this.stringAdapter.toJson(writer, value_.os)
        writer.name("bearer")
        this.intAdapter.toJson(writer, value_.bearer)
        writer.name("device_id")
        this.stringAdapter.toJson(writer, value_.deviceId)
        writer.name("external_device_id")
        this.nullableStringAdapter.toJson(writer, value_.externalDeviceId)
        writer.name("device_created")
        this.longAdapter.toJson(writer, value_.deviceCreated)
        writer.name("user_created")
        this.longAdapter.toJson(writer, value_.userCreated)
        writer.name("client_version")
        this.stringAdapter.toJson(writer, value_.clientVersion)
        writer.name("platform")
        this.intAdapter.toJson(writer, value_.platform)
        writer.endObject()
    }
}
