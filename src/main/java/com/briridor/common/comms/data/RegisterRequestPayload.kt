/*
 * Carries the action, nickname and push registration that Moshi serialises for a register or
 * unregister call. The no-argument constructor gives a "register" action with no nickname and no
 * push data.
 */
package com.briridor.common.comms.data

import com.briridor.common.comms.PushRegistrationData
import com.briridor.common.comms.internal.RequestPayload
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Registers the device with the backplane, or unregisters it.
 */
@JsonClass(generateAdapter = true)
class RegisterRequestPayload() : RequestPayload() {
    @Json(name = "nick_name")
    var nickname: String? = null

    @Json(name = "action")
    var action: String = ACTION_REGISTER

    @Json(name = "push_registration")
    var pushReg: PushRegistrationData? = null

    /**
     * For example, passing false with a token sends the "unregister" action and still includes
     * that push registration.
     */
    constructor(register: Boolean, pushReg: PushRegistrationData?) : this() {
        action = if (register) ACTION_REGISTER else ACTION_UNREGISTER
        this.pushReg = pushReg
    }

    companion object {
        const val ACTION_REGISTER = "register"
        const val ACTION_UNREGISTER = "unregister"
    }
}
