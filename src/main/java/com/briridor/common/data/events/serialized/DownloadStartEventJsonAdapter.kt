/*
 * Converts DownloadStartEvent to and from a JSON object with snake_case keys. fromJson reads keys
 * in any order and matches each against options by index. It records in a bitmask which defaulted
 * properties were seen: when all of them were seen it calls the constructor directly, otherwise it
 * reflectively calls the defaults constructor cached in constructorRef so that absent keys get
 * their declared defaults. toJson writes the properties in a fixed order, and both directions
 * share the four typed adapters obtained once from the Moshi instance.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DownloadStartEventJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DownloadStartEvent>() {
    /**
     * The position of each name is the index selectName returns, so the numbered when branches in
     * fromJson depend on this order; inserting or reordering a name means renumbering those
     * branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("asset_id", "asset_uuid",
        "event", "uuid", "timestamp", "user_id", "application_state", "device_type",
        "operating_system", "bearer", "device_id", "external_device_id", "device_created",
        "user_created", "client_version", "platform")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "assetId")

    /**
     * Used for asset_uuid and external_device_id, the only two keys whose explicit JSON null is
     * accepted instead of throwing unexpectedNull.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "assetUuid")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "event")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
        emptySet(), "timestamp")

    /**
     * Filled lazily by fromJson the first time a defaulted property is absent; concurrent first
     * calls may each look the constructor up, and whichever write lands last is kept.
     */
    @Volatile
    private var constructorRef: Constructor<DownloadStartEvent>? = null

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("DownloadStartEvent").append(')')
    }

    override fun fromJson(reader: JsonReader): DownloadStartEvent {
        var assetId: String? = null
        var assetUuid: String? = null
        // These starting values are placeholders: in the reflective branch an unread property's
        // slot still has its mask bit set, so the declared default replaces the placeholder.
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
        // All bits start set, and each defaulted property clears its own bit once read. asset_id
        // and asset_uuid have no bit, and bit 0x8 belongs to the fourth constructor parameter,
        // which has no JSON key and so is never cleared.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit null for asset_id throws here, while an absent asset_id is only
                    // reported after the object ends, through missingProperty.
                    assetId = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("assetId", "asset_id", reader)
                }
                // No mask bit is involved, so an absent asset_uuid is passed on as null rather
                // than defaulted.
                1 -> assetUuid = nullableStringAdapter.fromJson(reader)
                2 -> {
                    event = intAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("event", "event", reader)
                    // If a key repeats, the later value overwrites the earlier one, and clearing
                    // the bit again changes nothing.
                    mask = mask and 0x00000004.inv()
                }
                3 -> {
                    uuid = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("uuid", "uuid", reader)
                    mask = mask and 0x00000010.inv()
                }
                4 -> {
                    timestamp = longAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("timestamp", "timestamp", reader)
                    mask = mask and 0x00000020.inv()
                }
                5 -> {
                    userId = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("userId", "user_id", reader)
                    mask = mask and 0x00000040.inv()
                }
                6 -> {
                    appState = intAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("appState", "application_state", reader)
                    mask = mask and 0x00000080.inv()
                }
                7 -> {
                    deviceType = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("deviceType", "device_type", reader)
                    mask = mask and 0x00000100.inv()
                }
                8 -> {
                    os = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("os", "operating_system", reader)
                    mask = mask and 0x00000200.inv()
                }
                9 -> {
                    bearer = intAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("bearer", "bearer", reader)
                    mask = mask and 0x00000400.inv()
                }
                10 -> {
                    deviceId = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("deviceId", "device_id", reader)
                    mask = mask and 0x00000800.inv()
                }
                11 -> {
                    // An explicit null is accepted and still clears the bit, so null is passed on
                    // rather than the declared default.
                    externalDeviceId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x00001000.inv()
                }
                12 -> {
                    deviceCreated = longAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("deviceCreated", "device_created", reader)
                    mask = mask and 0x00002000.inv()
                }
                13 -> {
                    userCreated = longAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("userCreated", "user_created", reader)
                    mask = mask and 0x00004000.inv()
                }
                14 -> {
                    clientVersion = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("clientVersion", "client_version", reader)
                    mask = mask and 0x00008000.inv()
                }
                15 -> {
                    platform = intAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("platform", "platform", reader)
                    mask = mask and 0x00010000.inv()
                }
            }
        }
        reader.endObject()
        // 0xfffe000b has only bits 0, 1, 3 and 17 upward set, so this matches when bit 0x4 and
        // every bit from 0x10 through 0x10000 was cleared. Example: a payload without platform
        // leaves 0x10000 set, mask ends as 0xffff000b, and the reflective branch runs.
        if (mask == 0xfffe000b.toInt()) {
            // All parameters present, can call directly
            return DownloadStartEvent(
                assetId = assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                assetUuid = assetUuid,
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
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST") var localConstructor =
                    this.constructorRef
            if (localConstructor == null) {
                // The types must match the declared parameter order exactly: seventeen parameters
                // (the sixteen with JSON keys plus the unnamed fourth String), then one Int for
                // the mask, then the marker type. Any mismatch makes getDeclaredConstructor throw
                // NoSuchMethodException.
                localConstructor = DownloadStartEvent::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType, String::class.java,
                    String::class.java, Long::class.javaPrimitiveType, String::class.java,
                    Int::class.javaPrimitiveType, String::class.java, String::class.java,
                    Int::class.javaPrimitiveType,
                    String::class.java, String::class.java, Long::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType,
                    String::class.java, Int::class.javaPrimitiveType, Int::class
                            .javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructor
            }
            // Arguments follow the same order as the lookup. Each set bit in mask tells the
            // constructor to replace that slot with its declared default, which is why the
            // placeholders and the null fourth argument are harmless, and the trailing null fills
            // the marker slot.
            return localConstructor.newInstance(
                assetId ?: throw Util.missingProperty("assetId", "asset_id", reader),
                assetUuid,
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
     * A null event is rejected rather than written as JSON null; wrapping this adapter with
     * nullSafe() is what allows nulls.
     */
    override fun toJson(writer: JsonWriter, value_: DownloadStartEvent?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable" +
                    " values.")
        }
        // Every property is written in the same order as options, including the ones that still
        // hold their default values, and nothing is skipped based on value.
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
