/*
 * Carries a sync reply made of a response header, device information and an optional remote-wipe
 * flag; Moshi maps the snake_case JSON keys onto these properties through a generated adapter.
 */
package com.briridor.common.comms.data

import com.briridor.common.comms.internal.ResponseDeviceInfo
import com.briridor.common.comms.internal.ResponseHeader
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MinimalSyncResponse(@Json(name = "response_header") val header: ResponseHeader,
                               @Json(name="device_information") val deviceInfo: ResponseDeviceInfo,
                               @Json(name="remote_wipe")val remoteWipe: Boolean?)
