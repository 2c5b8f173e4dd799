/*
 * Renders a paywall stack as a full-width Box whose children are drawn over one another. NamiStack
 * merges conditional attributes into the stack and resolves which children apply. It then builds
 * one modifier from margin, size, padding and fill color. Each child is passed to
 * ConditionalModifiers.renderComponent with the same context the stack received, and
 * StackChildWrapper sets only where that child sits in the Box.
 */
package com.mirivan.paywall.component.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mirivan.api.model.CustomFont
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.component.StackComponent
import com.mirivan.api.model.component.custom.Position
import com.mirivan.api.model.component.custom.UserAction
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.component.ConditionalModifiers
import com.mirivan.paywall.component.utils.UiUtils
import com.mirivan.paywall.model.PaywallLaunchContext

/**
 * Apart from the component itself, every argument goes unchanged to each child's render call, so
 * children share the stack's selection flag, SKUs, states and callbacks.
 */
@Composable
internal fun NamiStack(
    selected: Boolean,
    component: StackComponent,
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    skuMenus: List<SkuMenu>,
    componentStates: Map<String, Map<String, Any>>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    actionTapHandler: (action: UserAction, sku: NamiSKU?, flow_id: String?, campaign_id: String?, paywall_id: String?) -> Unit,
    customData: Map<String, Any>?,
    customValues: Map<String, Any>?,
    onClose: () -> Unit = {},
    dismissible: Boolean,
    customFonts: Map<String, CustomFont>?,
    name: String?,
    focusChangedHandler: (id: String) -> Unit,
    extraFlags: Map<String, Any>? = null
) {
    // The merged result is cast back to StackComponent, and a different runtime type would throw
    // ClassCastException. All later steps read this merged copy, not the incoming component.
    val conditionalComponent = UiUtils.mergeConditionAttributes(
        component = component,
        sku = sku,
        skus = skus,
        customData = customData,
        initialState = initialState,
        launchContext = launchContext,
        skuMenus = skuMenus
    ) as StackComponent
    val components = conditionalComponent.components
    // Children come from the merged stack and go through the same conditions plus extraFlags. Only
    // this resolved list is rendered.
    val finalComponents = UiUtils.resolveConditionalComponents(
        components = components,
        sku = sku,
        skus = skus,
        customData = customData,
        initialState = initialState,
        launchContext = launchContext,
        skuMenus = skuMenus,
        extraFlags = extraFlags
    )

    // Margin (5.dp fallback) is applied before the stack takes the full width
    var mainModifier = UiUtils.setMargin(
        modifier = Modifier,
        selected = selected,
        component = conditionalComponent,
        defaultMargin = 5.dp,
        sku = sku,
        skus = skus,
        customData = customData,
        initialState = initialState,
        launchContext = launchContext,
        componentStates = componentStates,
        customValues = customValues,
        skuMenus = skuMenus
    ).fillMaxWidth()

    // Each call wraps the chain built so far, and Compose applies modifiers in chain order. Moving
    // a step would change how margin, width, size, padding and fill relate.
    mainModifier = UiUtils.setSize(
        modifier = mainModifier,
        selected = selected,
        component = conditionalComponent
    )

    mainModifier = UiUtils.setPaddingOverride(
        modifier = mainModifier,
        selected = selected,
        component = conditionalComponent,
        sku = sku,
        skus = skus,
        customData = customData,
        initialState = initialState,
        launchContext = launchContext,
        componentStates = componentStates,
        customValues = customValues,
        skuMenus = skuMenus
    )

    mainModifier = UiUtils.setFillColor(
        modifier = mainModifier,
        selected = selected,
        component = conditionalComponent
    )

    // Box overlays its children instead of laying them out in a row or column, so a later child
    // draws above an earlier one.
    Box(
        modifier = mainModifier,
    ) {
        // Children are emitted in list order. The list that map returns is not used.
        finalComponents.map { childComponent ->
            StackChildWrapper(childComponent) {
                ConditionalModifiers.renderComponent(
                    selected,
                    childComponent,
                    sku,
                    skus,
                    skuMenus,
                    componentStates,
                    initialState,
                    launchContext,
                    actionTapHandler,
                    customData,
                    customValues,
                    onClose = onClose,
                    dismissible = dismissible,
                    customFonts = customFonts,
                    name = name,
                    focusChangedHandler = focusChangedHandler,
                    extraFlags = extraFlags
                )
            }
        }
    }
}

/**
 * Places one child in a Box aligned inside the parent BoxScope, so the child's own position
 * decides its placement within the stack.
 */
@Composable
fun BoxScope.StackChildWrapper(
    child: BasePaywallComponent,
    content: @Composable () -> Unit
) {
    // Only Position.Top maps to TopCenter, and any other value falls back to Center.
    val align = when (child.position) {
        Position.Top -> Alignment.TopCenter
        else -> Alignment.Center
    }
    Box(modifier = Modifier.align(align)) {
        content()
    }
}
