/*
 * Fills a lazy list with at most one item holding the captured component, rendered by
 * LazyItemContent with the same data and flags.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.currentComposer
import com.mirivan.api.model.CustomFont
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.PaywallPurchase
import com.mirivan.paywall.component.PaywallViewModel
import kotlin.Unit

internal class LazyColumnContent(
    val component: BasePaywallComponent?,
    val isLarge: Boolean,
    val skus: List<NamiSKU>,
    val purchases: List<PaywallPurchase>,
    val componentStates: Map<String, Map<String, Any?>>,
    val initialState: InitialState?,
    val viewState: ComponentPaywallBaseActivity,
    val isInteractive: Boolean,
    val customFonts: Map<String, CustomFont>,
    val viewModel: PaywallViewModel?,
    val changedFlags: Int
) : Function1<LazyListScope, Unit> {
    override fun invoke(p1: LazyListScope) {
        // A null component returns early, so the list is left with no items.
        val child = component ?: return

        // The whole component is laid out as a single lazy item.
        p1.item {
            // The item's own LazyItemScope and the current composer are passed in, with a changed
            // mask of 0.
            LazyItemContent(isLarge, child, skus, purchases, componentStates, initialState, viewState, isInteractive, customFonts, viewModel, changedFlags).invoke(this, currentComposer, 0)
        }
    }
}
