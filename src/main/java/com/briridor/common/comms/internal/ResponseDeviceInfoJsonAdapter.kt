/*
 * Reads and writes ResponseDeviceInfo as a flat JSON object of sixteen keys. fromJson gathers each
 * value into a nullable local by the key's index in options. Once the object closes, it checks
 * that all twelve required values arrived and then calls the constructor. toJson writes the same
 * sixteen keys in the same order, each through the adapter for its type. Five delegate adapters
 * are obtained from Moshi once, at construction, and are shared among the fields of each kind.
 */
package com.briridor.common.comms.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ResponseDeviceInfoJsonAdapter(moshi: Moshi) : JsonAdapter<ResponseDeviceInfo>() {
    /**
     * Each name's position is the index selectName returns, so 0 is device_id and 15 is
     * user_created; reordering or inserting names here shifts every branch in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("device_id", "nick_name",
            "protocol_version", "client_version", "sdk_type", "device_model", "device_version", "download_enabled", "remote_wipe",
            "last_sync_date", "last_modified", "created", "push_token", "currentAssetCheckDate", "external_device_id", "user_created")

    /**
     * This one String adapter serves all seven required text fields, not only deviceId.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "deviceId")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "downloadEnabled")

    /**
     * javaPrimitiveType requests the primitive long adapter used by the three required timestamps;
     * userCreated below uses the boxed javaObjectType so that a JSON null can come back as null.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "lastSyncDate")

    /**
     * This is the same String type as stringAdapter, but typed String? because push_token,
     * currentAssetCheckDate and external_device_id accept null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "pushToken")

    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(), "userCreated")

    /**
     * 40 is the exact length of GeneratedJsonAdapter(ResponseDeviceInfo): 21 + 18 + 1.
     */
    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("ResponseDeviceInfo").append(')')
    }

    override fun fromJson(reader: JsonReader): ResponseDeviceInfo {
        reader.beginObject()
        // Every local starts as null, so after the loop a null means the key never appeared; for
        // required fields that later becomes a missingProperty error.
        var deviceId: String? = null
        var nickName: String? = null
        var protocolVersion: String? = null
        var clientVersion: String? = null
        var sdkType: String? = null
        var deviceModel: String? = null
        var deviceVersion: String? = null
        var downloadEnabled: Boolean? = null
        var remoteWipe: Boolean? = null
        var lastSyncDate: Long? = null
        var lastModified: Long? = null
        var created: Long? = null
        var pushToken: String? = null
        var currentAssetCheckDate: String? = null
        var externalDeviceId: String? = null
        var userCreated: Long? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A required key that holds a JSON null fails at once through unexpectedNull,
                // which names both the property and the key; if a key repeats, the later value
                // wins.
                0 -> deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceId", "device_id", reader)
                1 -> nickName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("nickName", "nick_name", reader)
                2 -> protocolVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("protocolVersion", "protocol_version",
                        reader)

                3 -> clientVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("clientVersion", "client_version", reader)
                4 -> sdkType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sdkType", "sdk_type", reader)
                5 -> deviceModel = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceModel", "device_model", reader)
                6 -> deviceVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceVersion", "device_version", reader)
                7 -> downloadEnabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("downloadEnabled",
                        "download_enabled", reader)

                8 -> remoteWipe = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("remoteWipe", "remote_wipe", reader)
                9 -> lastSyncDate = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastSyncDate", "last_sync_date", reader)
                10 -> lastModified = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastModified", "last_modified", reader)
                11 -> created = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("created", "created", reader)
                // Optional fields keep the value as read, so an explicit null and a missing key
                // both end as null.
                12 -> pushToken = nullableStringAdapter.fromJson(reader)
                13 -> currentAssetCheckDate = nullableStringAdapter.fromJson(reader)
                14 -> externalDeviceId = nullableStringAdapter.fromJson(reader)
                15 -> userCreated = nullableLongAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Because selectName returns -1 without consuming the name, both skips must
                    // run; for example, an extra "os":"x" pair is discarded and the loop goes on.
                    reader.skipValue()
                }
            }
        }
        // The object is closed before the required-field checks, so a missing key is reported only
        // after the whole object has been read.
        reader.endObject()
        // Required fields are checked in argument order, so when device_id and nick_name are both
        // absent, the error names deviceId.
        return ResponseDeviceInfo(
                deviceId = deviceId ?: throw Util.missingProperty("deviceId", "device_id", reader),
                nickName = nickName ?: throw Util.missingProperty("nickName", "nick_name", reader),
                protocolVersion = protocolVersion ?: throw Util.missingProperty("protocolVersion", "protocol_version", reader),
                clientVersion = clientVersion ?: throw Util.missingProperty("clientVersion", "client_version", reader),
                sdkType = sdkType ?: throw Util.missingProperty("sdkType", "sdk_type", reader),
                deviceModel = deviceModel ?: throw Util.missingProperty("deviceModel", "device_model", reader),
                deviceVersion = deviceVersion ?: throw Util.missingProperty("deviceVersion", "device_version", reader),
                downloadEnabled = downloadEnabled ?: throw Util.missingProperty("downloadEnabled", "download_enabled", reader),
                remoteWipe = remoteWipe ?: throw Util.missingProperty("remoteWipe", "remote_wipe", reader),
                lastSyncDate = lastSyncDate ?: throw Util.missingProperty("lastSyncDate", "last_sync_date", reader),
                lastModified = lastModified ?: throw Util.missingProperty("lastModified", "last_modified", reader),
                created = created ?: throw Util.missingProperty("created", "created", reader),
                pushToken = pushToken,
                currentAssetCheckDate = currentAssetCheckDate,
                externalDeviceId = externalDeviceId,
                userCreated = userCreated
        )
    }

    override fun toJson(writer: JsonWriter, value: ResponseDeviceInfo?) {
        // Only a non-null ResponseDeviceInfo can be written; callers that need null output must
        // wrap this adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the fixed order of options, not in the order they were read.
        writer.beginObject()
        writer.name("device_id")
        stringAdapter.toJson(writer, value.deviceId)
        writer.name("nick_name")
        stringAdapter.toJson(writer, value.nickName)
        writer.name("protocol_version")
        stringAdapter.toJson(writer, value.protocolVersion)
        writer.name("client_version")
        stringAdapter.toJson(writer, value.clientVersion)
        writer.name("sdk_type")
        stringAdapter.toJson(writer, value.sdkType)
        writer.name("device_model")
        stringAdapter.toJson(writer, value.deviceModel)
        writer.name("device_version")
        stringAdapter.toJson(writer, value.deviceVersion)
        writer.name("download_enabled")
        booleanAdapter.toJson(writer, value.downloadEnabled)
        writer.name("remote_wipe")
        booleanAdapter.toJson(writer, value.remoteWipe)
        writer.name("last_sync_date")
        longAdapter.toJson(writer, value.lastSyncDate)
        writer.name("last_modified")
        longAdapter.toJson(writer, value.lastModified)
        writer.name("created")
        longAdapter.toJson(writer, value.created)
        // For the four nullable keys a null is passed to the delegate, and whether the key then
        // appears as null or is dropped depends on the writer's serializeNulls setting.
        writer.name("push_token")
        nullableStringAdapter.toJson(writer, value.pushToken)
        writer.name("currentAssetCheckDate")
        nullableStringAdapter.toJson(writer, value.currentAssetCheckDate)
        writer.name("external_device_id")
        nullableStringAdapter.toJson(writer, value.externalDeviceId)
        writer.name("user_created")
        nullableLongAdapter.toJson(writer, value.userCreated)
        writer.endObject()
    }
}
