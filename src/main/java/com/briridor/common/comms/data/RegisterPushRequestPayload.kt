package com.briridor.common.comms.data

import com.briridor.common.comms.PushRegistrationData
import com.briridor.common.comms.internal.RequestPayload
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Gives the backplane the device's push token.
 */
@JsonClass(generateAdapter = true)
class RegisterPushRequestPayload(
    @Json(name = "push_registration") val pushRegistrationData: PushRegistrationData
) : RequestPayload()
