/*
 * Receives each Play Billing connection outcome, logs it at info level, and calls onReady when it
 * is connected, when billing is unavailable, or once three attempts are reached.
 */
package com.mirivan.internal

import com.android.billingclient.api.BillingClient

internal class BillingConnectionLogger(
    private val onReady: () -> Unit
) : (Boolean, Int, Int) -> Unit {

    override fun invoke(connected: Boolean, attempt: Int, responseCode: Int) {
        NamiLog.info("Google Play Billing connected: $connected, attempt: $attempt, responseCode: $responseCode ")

        if (attempt < 3) {

            if (connected) {
                onReady()
            }

            when (responseCode) {
                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                    onReady()

                }
            }
        } else {
            // From attempt 3 onward, readiness is signalled whatever the outcome.
            onReady()
        }
    }
}
