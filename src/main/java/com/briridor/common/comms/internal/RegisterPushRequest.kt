/*
 * Describes the push-registration call, whose payload wraps PushRegistrationData in a
 * RegisterPushRequestPayload and serializes it to JSON with one shared, lazily built adapter.
 */
package com.briridor.common.comms.internal

import com.briridor.common.comms.PushRegistrationData
import com.briridor.common.comms.data.RegisterPushRequestPayload
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

internal class RegisterPushRequest(pushRegistrationData: PushRegistrationData?) :
    Request() {
    /**
     * A null argument is replaced with a default PushRegistrationData, so the payload always has
     * registration data to wrap.
     */
    private val pushReg: PushRegistrationData = pushRegistrationData ?: PushRegistrationData()
    override val urlEndpoint: String
        get() = "Subscriptions/client/registerPush"
    override val payload: String
        get() = pushPayloadAdapter.toJson(RegisterPushRequestPayload(pushReg))

    companion object {
        private val pushPayloadAdapter: JsonAdapter<RegisterPushRequestPayload> by lazy {
            Moshi.Builder().build().adapter(
                RegisterPushRequestPayload::class.java
            )
        }
    }
}
