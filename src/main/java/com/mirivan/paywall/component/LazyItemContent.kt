/*
 * Renders one paywall component as a lazy list item. The item's box is sized according to whether
 * the device is a tablet. The view state's launch context and callbacks are forwarded to
 * ConditionalModifiers.renderComponent.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.mirivan.Nami
import com.mirivan.api.model.CustomFont
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.PaywallPurchase
import com.mirivan.paywall.component.PaywallViewModel

internal class LazyItemContent(
    val isLarge: Boolean,
    val component: BasePaywallComponent?,
    val skus: List<NamiSKU>,
    val purchases: List<PaywallPurchase>,
    val componentStates: Map<String, Map<String, Any?>>,
    val initialState: InitialState?,
    val viewState: ComponentPaywallBaseActivity,
    val isInteractive: Boolean,
    val customFonts: Map<String, CustomFont>,
    val viewModel: PaywallViewModel?,
    val changedFlags: Int
) : Function3<LazyItemScope, Composer?, Int, Unit> {
    override fun invoke(
        p1: LazyItemScope,
        p2: Composer?,
        p3: Int
    ) {
        // The tablet flag drives both the box sizing and whether the rendered component is
        // disabled.
        val iseTabletState = Nami.refs.isTablet
        // The two nested conditional calls pass the tablet flag and its negation.
        // FillParentMaxSizeModifier, built from this item scope, is paired with tablets, and
        // FillMaxSizeModifierLambda with other devices.
        val modifier = ConditionalModifiers.conditional(
            ConditionalModifiers.conditional(
                Modifier, iseTabletState, null, FillParentMaxSizeModifier(p1)),
            !iseTabletState, null, FillMaxSizeModifierLambda)

        Box(modifier, contentAlignment = Alignment.TopStart) {
            // disabled is true only on a tablet when isLarge is false. For example, tablet with
            // isLarge = false gives true, and tablet with isLarge = true gives false. showProgress
            // takes isLarge directly, and the launch context is read from
            // viewState.launchContextState at composition time.
            ConditionalModifiers.renderComponent(
                fittedChildScope = p1,
                showProgress = isLarge,
                component = component,
                selectedSku = null,
                skus = skus,
                purchases = purchases,
                componentStates = componentStates,
                initialState = initialState,
                launchContext = viewState.launchContextState.value,
                onUserAction = viewState.onUserAction,
                isLazyWrapper = true,
                parentHasFixedWidth = true,
                disabled = iseTabletState && !isLarge,
                isInteractive = isInteractive,
                customFonts = customFonts,
                onLinkClick = viewState.onLinkClick,
                viewModel = viewModel
            )
        }
    }
}
