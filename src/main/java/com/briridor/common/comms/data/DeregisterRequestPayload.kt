package com.briridor.common.comms.data

import com.briridor.common.comms.internal.RequestPayload
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Asks the backplane to remove a device from the account.
 */
@JsonClass(generateAdapter = true)
class DeregisterRequestPayload(@Json(name = "device_id") val deviceIdVal: String) : RequestPayload()
