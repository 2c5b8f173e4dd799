/*
 * Describes the device call, whose JSON payload carries an optional nickname and download
 * settings. The body is rebuilt from the constructor values on each payload read, using one lazily
 * built adapter shared by all instances.
 */
package com.briridor.common.comms.internal

import com.briridor.common.comms.data.DeviceRequestPayload
import com.briridor.common.comms.data.DownloadSettingsRequestInfo
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

/**
 * When downloadSettings is omitted, it defaults to an object with both fields null, not to null;
 * only an explicit null argument leaves it absent.
 */
internal class DeviceRequest(val nickName: String? = null, val downloadSettings: DownloadSettingsRequestInfo? = DownloadSettingsRequestInfo(null, null)) :
    Request() {
    override val urlEndpoint: String
        get() = "Analytics/client/device"
    override val payload: String
        get() = devicePayloadAdapter.toJson(DeviceRequestPayload(nickName, downloadSettings))
    companion object {
        val devicePayloadAdapter: JsonAdapter<DeviceRequestPayload> by lazy {
            Moshi.Builder().build().adapter(DeviceRequestPayload::class.java)
        }
    }
}
