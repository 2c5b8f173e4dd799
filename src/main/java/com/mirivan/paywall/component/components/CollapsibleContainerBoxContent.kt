/*
 * Wraps a paywall component as a composable lambda that runs inside a Box, so a collapsible
 * container can pass it as Box content. The class captures every rendering input in its
 * constructor. When Compose invokes it with the BoxScope, it forwards those inputs unchanged to
 * renderComponent, adding only the flag that marks the child as inside a collapsible container.
 * The scope argument itself is not used.
 */
package com.mirivan.paywall.component.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import com.mirivan.api.model.CustomFont
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.component.custom.UserAction
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.component.renderComponent
import com.mirivan.paywall.model.PaywallLaunchContext

internal class CollapsibleContainerBoxContent(
    private val expanded: Boolean,
    private val component: BasePaywallComponent,
    private val sku: NamiSKU,
    private val skus: List<NamiSKU>,
    private val paywallEntries: List<SkuMenu>,
    private val componentStates: Map<String, Map<String, Any>>,
    private val initialState: InitialState,
    private val launchContext: PaywallLaunchContext,
    private val onUserAction: (
        action: UserAction,
        sku: NamiSKU,
        presentableId: String?,
        path: String?,
        eventOverrideName: String?
    ) -> Unit,
    private val customData: Map<String, Any>,
    private val onClose: () -> Unit,
    private val collapsed: Boolean,
    private val customFonts: Map<String, CustomFont>,
    private val name: String,
    private val onSelect: (String) -> Unit
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        // Fixing inCollapsibleContainer to true is the only thing this call adds beyond the stored
        // fields.
        renderComponent(
            parentExpanded = expanded,
            component = component,
            sku = sku,
            skus = skus,
            paywallEntries = paywallEntries,
            componentStates = componentStates,
            initialState = initialState,
            launchContext = launchContext,
            onUserAction = onUserAction,
            customData = customData,
            inCollapsibleContainer = true,
            onClose = onClose,
            collapsed = collapsed,
            customFonts = customFonts,
            name = name,
            onSelect = onSelect
        )
    }
}
