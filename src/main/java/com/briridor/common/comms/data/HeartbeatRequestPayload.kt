package com.briridor.common.comms.data

import com.briridor.common.comms.internal.RequestPayload
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The heartbeat that the clock sends for the backplane's time.
 */
@JsonClass(generateAdapter = true)
class HeartbeatRequestPayload : RequestPayload() {
    @Json(name = "delay")
    var delay: Int = 0
}
