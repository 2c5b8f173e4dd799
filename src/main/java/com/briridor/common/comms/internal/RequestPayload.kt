/*
 * Builds the identifying header that backplane requests send as JSON under the request_header key.
 * Construction fills a mutable map from the global app context, the stored server settings and the
 * clock, and gives each instance a fresh random UUID. Entries whose settings are null are left out
 * rather than written as null. The setters overwrite entries afterwards, so they must run before
 * the payload is serialized.
 */
package com.briridor.common.comms.internal

import android.content.Context
import android.os.Build
import android.util.Base64
import com.briridor.common.data.ServerSettings
import com.briridor.common.internal.interfaces.IVirtuosoClock
import com.briridor.common.repository.interfaces.GlobalAppContext
import com.briridor.common.repository.interfaces.ISettingsRepository
import com.briridor.common.utility.CommonUtil
import com.briridor.common.utility.DeviceUidUtils
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.UUID

/**
 * The API request payload defines the basic request headers as human readable JSON.
 *
 */
@JsonClass(generateAdapter = true)
open class RequestPayload {

    /**
     * Map keys and default values for request_header; the two DEFAULT_ values stay unless a setter
     * replaces them.
     */
    companion object {
        const val APP_STORE_ID = "app_store_id"
        const val CLIENT_VERSION = "client_version"
        const val DEVICE_ID = "device_id"
        const val DEVICE_VERSION = "device_version"
        const val DEVICE_MODEL = "device_model"
        const val MAGIC_NUMBER = "magic_number"
        const val DEFAULT_MAGIC_NUMBER = "70b3ee562e77dee7"
        const val PROTOCOL_VERSION = "protocol_version"
        const val DEFAULT_PROTOCOL_VERSION = "0.5.2"
        const val TIMESTAMP = "timestamp"
        const val USER_ID = "user_id"
        const val EXTERNAL_DEVICE_ID = "external_device_id"
        const val KEY = "key"
        const val UUID_KEY = "uuid"
        const val REQUEST_HEADER = "request_header"
    }

    /**
     * GlobalAppContext must already hold a context when this is constructed; settings are read
     * once, so later settings changes do not reach this instance.
     */
    val ctx: Context = GlobalAppContext.getInstance().get()
    val serverSettings: ServerSettings = ISettingsRepository.getInstance(ctx).getServerSettings()

    @Json(name = REQUEST_HEADER)
    var request_header: MutableMap<String, Any> = mutableMapOf()

    init {
        request_header[APP_STORE_ID] = ctx.packageName
        request_header[CLIENT_VERSION] = CommonUtil.getMajorMinorVersion(ctx)

        // With no stored device id, one is taken from DeviceUidUtils and saved, so later payloads
        // reuse the same value.
        var deviceId = serverSettings.deviceId
        if (deviceId == null) {
            deviceId = DeviceUidUtils.getDeviceUUID(ctx)
            ISettingsRepository.getInstance(ctx).setDeviceId(deviceId)
        }

        request_header[DEVICE_ID] = deviceId
        request_header[DEVICE_MODEL] = Build.MODEL
        // For example, release "13" on SDK 33 gives "13 (33)".
        request_header[DEVICE_VERSION] = "${Build.VERSION.RELEASE} ("+Build.VERSION.SDK_INT+")"
        serverSettings.externalDeviceId?.let {
            request_header[EXTERNAL_DEVICE_ID] = it
        }

        serverSettings.publicKey?.let {
            request_header[KEY] = Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP)
        }

        request_header[MAGIC_NUMBER] = DEFAULT_MAGIC_NUMBER
        request_header[PROTOCOL_VERSION] = DEFAULT_PROTOCOL_VERSION
        // The timestamp comes from the clock instance in seconds, not from the system clock.
        request_header[TIMESTAMP] = IVirtuosoClock.getInstance(ctx).timeInSeconds()

        serverSettings.deviceUserId?.let {
            request_header[USER_ID] = it
        }

        // A new UUID per instance keeps two payloads distinct even when they share a timestamp.
        request_header[UUID_KEY] = UUID.randomUUID().toString()

    }

    fun setDeviceId(deviceId: String) {
        request_header[DEVICE_ID] = deviceId
    }

    fun setProtocolVersion(protocol: String) {
        request_header[PROTOCOL_VERSION] = protocol
    }

    fun setDeviceVersion(version: String) {
        request_header[DEVICE_VERSION] = version
    }

    fun setDeviceModel(model: String) {
        request_header[DEVICE_MODEL] = model
    }

}
