/*
 * Describes the deregistration call by overriding the Request endpoint and payload properties. The
 * payload wraps deviceId in a DeregisterRequestPayload and turns it into JSON with one shared
 * adapter.
 */
package com.briridor.common.comms.internal

import com.briridor.common.comms.data.DeregisterRequestPayload
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

internal class DeregisterDeviceRequest(val deviceId: String) : Request() {
    override val urlEndpoint: String
        get() = "Analytics/client/deregisterDevice"
    override val payload: String
        get() =
            deregisterPayloadAdapter.toJson(DeregisterRequestPayload(this.deviceId))

    companion object {
        // Built once on first use and then shared by every instance, so each payload read reuses
        // the same adapter.
        val deregisterPayloadAdapter: JsonAdapter<DeregisterRequestPayload> by lazy {
            Moshi.Builder().build().adapter(DeregisterRequestPayload::class.java)
        }
    }
}
