/*
 * Builds the request_header map sent with stats tracking, and fills it as soon as an instance is
 * constructed. The header gets the clock's time in seconds and the stored device id, or a newly
 * generated id that is then saved to settings. It also gets optional user, external device and key
 * entries, plus fixed client, protocol, OS and model details. Callers can replace the device id
 * afterwards through setDeviceId.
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

@JsonClass(generateAdapter = true)
internal open class StatsTrackingPayload {

    companion object {
        const val REQUEST_HEADER = "request_header"
        const val DEFAULT_PROTOCOL_VERSION = "0.5.2"
        const val DEFAULT_MAGIC_NUMBER = "70b3ee562e77dee7"
        const val DEVICE_VERSION = "device_version"
        const val CLIENT_VERSION = "client_version"
        const val MAGIC_NUMBER = "magic_number"
        const val PROTOCOL_VERSION = "protocol_version"
        const val DEVICE_ID = "device_id"
        const val EXTERNAL_DEVICE_ID = "external_device_id"
        const val DEVICE_MODEL = "device_model"
        const val USER_ID = "user_id"
        const val TIMESTAMP = "timestamp"
        const val KEY = "key"
    }

    /**
     * Declared above init because property initializers and init blocks run top to bottom; moving
     * ctx or serverSettings below init would leave them unset when init reads them.
     */
    val ctx: Context = GlobalAppContext.getInstance().get()

    val serverSettings: ServerSettings = ISettingsRepository.getInstance(ctx).getServerSettings()

    @Json(name = REQUEST_HEADER)
    var request_header: MutableMap<String, Any> = mutableMapOf()

    init {
        val clock = IVirtuosoClock.getInstance(ctx)
        request_header[TIMESTAMP] = clock.timeInSeconds()
        val deviceId = serverSettings.deviceId
        // Generate and persist a device id when none is stored yet
        request_header[DEVICE_ID] = deviceId ?: DeviceUidUtils.getDeviceUUID(ctx).also {
            ISettingsRepository.getInstance(ctx).setDeviceId(it)
        }
        // User id, external device id and key are added only when present, so the map may lack
        // those entries; the key is the public key's UTF-8 bytes in single-line Base64.
        serverSettings.deviceUserId?.let { request_header[USER_ID] = it }
        serverSettings.externalDeviceId?.let { request_header[EXTERNAL_DEVICE_ID] = it }
        CommonUtil.settingsHelper?.publicKey?.let {
            request_header[KEY] = Base64.encodeToString(it.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        }
        request_header[CLIENT_VERSION] = CommonUtil.getMajorMinorVersion(ctx)
        request_header[PROTOCOL_VERSION] = DEFAULT_PROTOCOL_VERSION
        // For example release 14 with SDK level 34 gives "14 (34)".
        request_header[DEVICE_VERSION] = "${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})"
        request_header[DEVICE_MODEL] = Build.MODEL
        request_header[MAGIC_NUMBER] = DEFAULT_MAGIC_NUMBER
    }

    fun setDeviceId(deviceId: String) {
        request_header[DEVICE_ID] = deviceId
    }

}
