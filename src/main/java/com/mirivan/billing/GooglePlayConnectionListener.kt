/*
 * Handles Google Play Billing setup results and retries failed connections with exponential
 * backoff on the main looper. retryCount starts at 1 and each retry increments it before
 * reconnecting, and a failure schedules a retry after 2^retryCount seconds while retryCount is at
 * most 7. Past that limit it marks products as failed to load once Nami is ready. A disconnect is
 * turned into a synthetic SERVICE_DISCONNECTED failure so it takes the same retry path, and the
 * callback receives the success flag, attempt count and response code.
 */
package com.mirivan.billing

import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.mirivan.Nami
import com.mirivan.event.ProductLoadNotifier
import com.mirivan.internal.NamiLog
import kotlin.math.pow

class GooglePlayConnectionListener(
    private val callback: (Boolean, Int, Int) -> Unit
): BillingClientStateListener {

    /**
     * Kept as a Double so it feeds pow directly; reset to 1 on success but left above 7 after
     * exhaustion, so later failures skip retrying.
     */
    private var retryCount = 1.0
    private val handler = Handler(Looper.getMainLooper())
    private fun retryConnection() {
        retryCount += 1.0
        // The reconnect passes NoOpConnectionCallback rather than this listener's callback.
        BillingManager.connect(Nami.refs.context, NoOpConnectionCallback)
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        val isSuccess = result.responseCode == BillingClient.BillingResponseCode.OK
        if (isSuccess) {
            retryCount = 1.0
            NamiLog.info("Nami connected to Google Play Billing")
            ProductLoadNotifier.publishProductLoad(false, retryCount.toInt(), false)
        } else if (retryCount <= 7) {
            NamiLog.warn("Making attempt #${retryCount.toInt()} to connect to Google Play Billing")
            ProductLoadNotifier.publishProductLoad(false, retryCount.toInt(), true)
            // Delays run 2 s for retryCount 1, 4 s for 2, up to 128 s for 7; an eighth failure
            // falls to the give-up branch.
            handler.postDelayed({ retryConnection() }, (2.0.pow(retryCount) * 1000).toLong())
        } else {
            NamiLog.warn("Nami could not connect to Google Play Billing, max retry attempts")
            // We need to let the app know we failed to load the products.
            if (Nami.refs.isReady) {
                Nami.refs.productsFailedToLoad = true
                ProductLoadNotifier.publishProductLoad(true, retryCount.toInt(), false)
                NamiLog.debug("Not all play store products are loaded. Reporting product failed to load.")
            }
        }
        callback(isSuccess, retryCount.toInt(), result.responseCode)
    }

    override fun onBillingServiceDisconnected() {
        NamiLog.info("Nami is disconnected from Google Play Billing. Launching retry...")
        if(Nami.refs.isReady) ProductLoadNotifier.publishProductLoad(true, retryCount.toInt(), false)
        // A disconnect reaches the callback twice: here with attempt count 0, then again from
        // onBillingSetupFinished below.
        callback(false, 0, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
        val fakeFailure = BillingResult
            .newBuilder()
            .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED).build()
        onBillingSetupFinished(fakeFailure)
    }
}
