/*
 * Logs successful Google Play Billing connections at info level, usable directly as a (Boolean,
 * Int, Int) callback.
 */
package com.mirivan.paywall.component

import com.mirivan.internal.NamiLog
import kotlin.Unit

object BillingConnectionLogger: (Boolean, Int, Int) -> Unit {

    override fun invoke(connected: Boolean, attempt: Int, responseCode: Int) {
        // Failed connection attempts are silently ignored, producing no log entry.
        if (connected) {
            NamiLog.info("Connected to Google Play Billing: ${connected}, attempt: ${attempt}, responseCode: $responseCode")
        }
    }
}
