/*
 * Handles the end of a purchase flow. On success it dismisses the paywall, reports that the video
 * ended and that the paywall closed, then consumes the conversion. On failure it only turns off
 * the loading flag.
 */
package com.mirivan.paywall.component

import com.mirivan.billing.NamiPurchaseCompleteResult
import com.mirivan.internal.NamiLog
import com.mirivan.internal.PaywallConverter
import com.mirivan.paywall.NamiPaywallManager
import com.mirivan.paywall.model.NamiPaywallAction
import com.mirivan.paywall.model.NamiPaywallEvent
import com.mirivan.util.extensions.consumeConversion

class PurchaseCompleteHandler(
    private val viewModel: ComponentPaywallBaseActivity,
) : (NamiPurchaseCompleteResult) -> Unit {

    override fun invoke(result: NamiPurchaseCompleteResult) {
        NamiLog.info("Purchase flow completed, isSuccessful=${result.isSuccessful}, code=${result.billingResponseCode}, message=${result.message}")
        if (result.isSuccessful) {
            NamiPaywallManager.dismiss(viewModel)

            val vpp = viewModel.getViewModel().state.value.paywallVideoManager
            vpp.keepPlaying = true

            // Reports the video end with the player's current metadata before the close event is
            // built.
            viewModel.sendPaywallEvent(NamiPaywallAction.NAMI_VIDEO_ENDED, vpp.videoMetadata)

            // The close event carries the campaign and paywall identifiers and segments from the
            // activity, leaves the other optional fields null or empty, and adds the elapsed
            // seconds from the view model.
            val namiPaywallEvent = NamiPaywallEvent(
                NamiPaywallAction.NAMI_CLOSE_PAYWALL,
                viewModel.campaignId.value,
                viewModel.campaignName.value,
                viewModel.campaignUrl.value,
                viewModel.campaignType.value,
                viewModel.campaignLabel.value,
                viewModel.paywallId.value,
                viewModel.paywallName.value,
                null,
                viewModel.segment.value,
                viewModel.externalSegment.value,
                null,
                null,
                null,
                emptyList(),
                elapsedSeconds = viewModel.getViewModel().getElapsedSeconds(),
            )
            // The event is only delivered when a paywall event listener is registered; otherwise
            // nothing is sent.
            PaywallConverter.onPaywallEvent?.invoke(namiPaywallEvent)

            consumeConversion(viewModel)
        } else {
            viewModel.getViewModel().setLoading(false)
        }
    }
}
