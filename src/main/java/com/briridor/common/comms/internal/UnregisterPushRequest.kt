package com.briridor.common.comms.internal

/**
 * Removes the device's push token from the backplane; the payload is the request header alone.
 */
internal class UnregisterPushRequest : Request() {
    override val urlEndpoint: String
        get() = "Subscriptions/client/unregisterPush"
}
