/*
 * Builds a paywall's first component state, starts its store fetch and reports its event. load()
 * first stores the paywall's SKU groups and the single-group flag on the view model, because
 * getSkusForGroup reads both while the new state is built. It then asks the view model for the
 * non-Amazon or the Amazon SKU fetch, and last sends the event through PaywallConverter.
 */
package com.mirivan.paywall.component

import com.mirivan.internal.PaywallConverter
import com.mirivan.paywall.VideoPaywallPlayer
import com.mirivan.paywall.model.NamiComponentPaywall
import com.mirivan.paywall.model.NamiPaywallEvent
import kotlinx.coroutines.flow.update

internal class PaywallLoadWorker(
    private val viewModel: PaywallViewModel,
    private val paywall: NamiComponentPaywall,
    private val isAmazon: Boolean,
    private val event: NamiPaywallEvent,
    private val isReadOnly: Boolean,
    private val extras: Map<String, String>,
    private val slideId: String?,
    private val sectionId: String?,
    private val groupId: String?,
    private val launchSource: VideoPaywallPlayer?
) {
    fun load() {
        // Populate initial state; the SKU fetch below runs asynchronously
        viewModel.skuGroups = paywall.namiSkuGroups
        val hasView = paywall.template?.displaySingleGroup ?: false
        viewModel.templateFlag.tryEmit(hasView)
        viewModel.state.update {
            // The view model's own initial state wins over the template's; when both are null,
            // initialState stays null and the SKUs come from getSkusForGroup(null).
            val initial = viewModel.stateFlow.value.initialState ?: paywall.template?.initialState
            val currentGroupId = initial?.currentGroupId
            ComponentPaywallState(
                paywall = paywall,
                initialState = initial?.copy(
                    darkMode = isReadOnly,
                    consumer = extras,
                    orientation = slideId ?: initial.orientation
                ),
                skus = viewModel.getSkusForGroup(currentGroupId),
                skuMenus = viewModel.skuGroups,
                campaignId = sectionId,
                campaignLabel = groupId,
                paywallVideoManager = launchSource ?: VideoPaywallPlayer()
            )
        }

        // Fetch SKUs from the store
        if (!isAmazon) {
            viewModel.fetchSkusForPaywall(paywall)
        } else {
            viewModel.checkAmazonSkus(paywall)
        }

        // Report the event with the SKUs currently in the state
        val updatedEvent = event.copy(
            skus = viewModel.stateFlow.value.skus
        )
        // Both fetches apply their results from coroutines they launch, so these SKUs may still
        // lack them.
        PaywallConverter.onPaywallEvent?.invoke(updatedEvent)
    }
}
