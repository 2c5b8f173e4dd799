package com.briridor.common.comms.internal

import com.briridor.common.comms.data.StatsPayload
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

internal class StatsRequest @JvmOverloads constructor(val stat: Int? = null) : StatsTrackingRequest() {

    companion object {
        /**
         * Built on first use and shared by every StatsRequest.
         */
        val statsPayloadAdapter: JsonAdapter<StatsTrackingPayload> by lazy { Moshi.Builder().build().adapter(StatsTrackingPayload::class.java) }
    }
    override fun getUrlEndpoint(): String = "Analytics/client/stats_tracking"

    /**
     * StatsPayload goes through the base-type adapter, which writes only request_header.
     */
    override fun getPayload() = statsPayloadAdapter.toJson(StatsPayload(stat))
}
