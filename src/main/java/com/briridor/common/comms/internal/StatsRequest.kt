/*
 * Sends one optional integer stat to the analytics stats tracking endpoint as a JSON StatsPayload
 * body.
 */
package com.briridor.common.comms.internal

import com.briridor.common.comms.data.StatsPayload
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

internal class StatsRequest @JvmOverloads constructor(val stat: Int? = null) : StatsTrackingRequest() {

    companion object {
        /**
         * One adapter, built from a plain Moshi on first use and shared by all instances,
         * serializes every payload.
         */
        val statsPayloadAdapter: JsonAdapter<StatsPayload> by lazy { Moshi.Builder().build().adapter(StatsPayload::class.java) }
    }
    override val urlEndpoint: String
        get() = "Analytics/client/stats_tracking"

    /**
     * The stat goes with the request_header.
     */
    override fun getPayload() = statsPayloadAdapter.toJson(StatsPayload(stat))
}
