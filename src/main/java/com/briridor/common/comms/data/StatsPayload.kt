package com.briridor.common.comms.data

import com.briridor.common.comms.internal.StatsTrackingPayload
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A device statistics report.
 */
@JsonClass(generateAdapter = true)
internal class StatsPayload(@Json(name = "stat") val stat: Int? = null) : StatsTrackingPayload()
