/*
 * Describes the register call: the payload combines the register flag with optional push
 * registration data and is serialized to JSON. One lazily built adapter is shared by all
 * instances.
 */
package com.briridor.common.comms.internal

import com.briridor.common.comms.PushRegistrationData
import com.briridor.common.comms.data.RegisterRequestPayload
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

internal class RegisterRequest(
    val register: Boolean,
    private val pushRegistrationData: PushRegistrationData? = null
) : Request() {
    override val urlEndpoint: String
        get() = "Analytics/client/register"
    override val payload: String
        get() = registerPayloadAdapter.toJson(RegisterRequestPayload(register, pushRegistrationData))

    companion object {
        val registerPayloadAdapter: JsonAdapter<RegisterRequestPayload> by lazy {
            Moshi.Builder().build().adapter(RegisterRequestPayload::class.java)
        }
    }
}
