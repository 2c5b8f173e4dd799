/*
 * Applies the same readiness rule as BillingConnectionLogger, but it logs a warning only for
 * attempts below three, and from the third attempt onward it calls onReady without logging.
 */
package com.mirivan.internal

import com.android.billingclient.api.BillingClient

internal class BillingConnectionRetryHandler(
    private val onReady: () -> Unit
) : (Boolean, Int, Int) -> Unit {

    override fun invoke(connected: Boolean, attempt: Int, responseCode: Int) {
        if (attempt < 3) {
            NamiLog.warn("Google Play Billing connected: $connected, attempt: $attempt, responseCode: $responseCode ")
            if (connected) {
                onReady()
            }

            // Below attempt three, any other response code leaves onReady uncalled.
            when (responseCode) {
                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                    onReady()
                }
            }
        } else {
            onReady()
        }
    }
}
