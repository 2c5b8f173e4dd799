/*
 * Renders a collapsible paywall container: a header and a body of child components that slides in
 * or out when the container is tapped. The component is first merged with its conditional
 * attributes. Its open state is seeded from initialState.openHeaderIds and kept in remembered
 * Compose state. Each tap flips that state and reports an open or close UserAction together with
 * the header's text. VERTICAL direction stacks header over body in a Column, and any other
 * direction puts them side by side in a Row, while getHeaderText picks the header variant for the
 * current state and expands its first TextComponent's template.
 */
package com.mirivan.paywall.component.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.mirivan.api.model.CustomFont
import com.mirivan.api.model.component.CollapsibleContainerComponent
import com.mirivan.api.model.component.ContainerComponent
import com.mirivan.api.model.component.TextComponent
import com.mirivan.api.model.component.custom.Orientation
import com.mirivan.api.model.component.custom.PaywallAction
import com.mirivan.api.model.component.custom.UserAction
import com.mirivan.api.model.component.custom.expandTemplate
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.component.RenderPaywallComponent
import com.mirivan.paywall.component.utils.applyComponentDecoration
import com.mirivan.paywall.component.utils.applyComponentModifiers
import com.mirivan.paywall.component.utils.applyComponentStyle
import com.mirivan.paywall.component.utils.componentMergeConditionAttributes
import com.mirivan.paywall.component.utils.resolveConditionalComponents
import com.mirivan.paywall.component.utils.setMargin
import com.mirivan.paywall.component.utils.setPadding
import com.mirivan.paywall.component.utils.setShadow
import com.mirivan.paywall.component.utils.wrapHorizontalChild
import com.mirivan.paywall.component.utils.wrapVerticalChild
import com.mirivan.paywall.model.PaywallLaunchContext

/**
 * Every header and body child goes through RenderPaywallComponent with isHeader = true and the
 * same SKU, state, font and callback arguments, so a change to what children receive must be made
 * at all four call sites.
 */
@Composable
internal fun NamiCollapsibleContainer(
    expanded: Boolean,
    component: CollapsibleContainerComponent,
    selectedSKU: NamiSKU?,
    skus: List<NamiSKU>,
    componentStates: Map<String, Map<String, Any>>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    onClose: () -> Unit = NoOpAction.instance,
    actionTapHandler: (UserAction, NamiSKU?, String?, String?, String?) -> Unit,
    customData: Map<String, Any?>?,
    customValues: Map<String, Any?>?,
    scrollableColumnEnabled: Boolean = false,
    skuMenus: List<SkuMenu>,
    featureFlagCustomFontsList: Boolean,
    customFonts: Map<String, CustomFont>?,
    listItemSku: String? = null,
    focusChangedHandler: (id: String) -> Unit,
    composerFlags: Map<String, Any?>? = null
) {
    // Conditional attributes for the current SKU, custom data and launch context are merged before
    // anything else reads the component. The cast assumes the merge returns a
    // CollapsibleContainerComponent and throws otherwise. The unmerged component is still the one
    // whose id is reported on tap.
    val container = component.componentMergeConditionAttributes(
        selectedSKU,
        skus,
        customData,
        initialState,
        launchContext,
        skuMenus
    ) as CollapsibleContainerComponent
    // Open only when openHeaderIds is a List containing this container's id, e.g. ["faq1"] with id
    // "faq1". A null state, a non-list value or an absent id all give false. Being remembered
    // without keys, it is evaluated once, so later changes to initialState do not reopen the
    // drawer.
    val initiallyOpen = remember {
        mutableStateOf((initialState?.openHeaderIds as? List<*>)?.contains(container.id) == true)
    }
    // The live open flag; reading it during composition makes the header choice, header text and
    // AnimatedVisibility follow each toggle.
    val isOpen = remember { mutableStateOf(initiallyOpen.value) }
    // Text of the header variant for the current state, which is what the tap handler reports; it
    // is recomputed on every recomposition.
    var headerText = container.getHeaderText(
        selectedSKU, skus, customData, initialState, launchContext,
        componentStates, customValues, skuMenus, isOpen.value
    )
    // The body: the container's own children with conditional components resolved, composerFlags
    // included.
    val headerComponents = container.components.resolveConditionalComponents(
        selectedSKU, skus, customData, initialState, launchContext,
        skuMenus, composerFlags
    )
    // Reruns whenever isOpen changes, recomputing the header text for the new state.
    LaunchedEffect(isOpen.value) {
        headerText = container.getHeaderText(
            selectedSKU, skus, customData, initialState, launchContext,
            componentStates, customValues, skuMenus, isOpen.value
        )
    }
    // Margin is applied outside padding, then shadow, style and decoration, then the tap handler
    // and focus, with applyComponentModifiers last, so the clickable area is the padded, decorated
    // box. The click flips isOpen before reporting, so the action names the new state: tapping a
    // closed drawer reports NAMI_COLLAPSIBLE_DRAWER_OPEN. The box is focusable only when expanded
    // is true.
    val modifier = setPadding(
        setMargin(
            Modifier, expanded, container, 0.dp,
            selectedSKU, skus, customData, initialState, launchContext,
            componentStates, customValues, skuMenus
        ),
        expanded, container, false, scrollableColumnEnabled, false, false
    ).setShadow(container.dropShadow, 0.dp)
        .applyComponentStyle(
            expanded, container, selectedSKU, skus,
            customData, initialState, launchContext, componentStates, skuMenus = skuMenus
        ).applyComponentDecoration(
            container, selectedSKU, skus,
            customData, initialState, launchContext, componentStates, skuMenus = skuMenus
        ).clickable(
            interactionSource = MutableInteractionSource(),
            indication = ripple(false),
            onClick = {
                isOpen.value = !isOpen.value
                actionTapHandler.invoke(
                    UserAction(
                        if (isOpen.value)
                            PaywallAction.NAMI_COLLAPSIBLE_DRAWER_OPEN
                        else
                            PaywallAction.NAMI_COLLAPSIBLE_DRAWER_CLOSE,
                        null
                    ),
                    selectedSKU,
                    component.id,
                    headerText,
                    null
                )
            })
        .focusable(expanded)
        .applyComponentModifiers(expanded, container)
    // collapseHeader, when set, is shown in both states; otherwise headerOpen or headerClosed is
    // chosen by isOpen, mirroring getHeaderText. A null result renders no header.
    var collapseHeader = container.collapseHeader ?: if (isOpen.value) {
        container.headerOpen
    } else {
        container.headerClosed
    }
    // Only VERTICAL gets the column layout; every other value falls into the Row branch.
    if (container.direction == Orientation.VERTICAL) {
        // If vertical, display children in a column
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Display the container header component
            Column(
                modifier = Modifier.zIndex(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The wrapper's zIndex(1f) keeps the header drawn above the body while the body
                // slides through the header's area.
                collapseHeader?.let {
                    RenderPaywallComponent(
                        expanded, it, selectedSKU, skus,
                        skuMenus, componentStates, initialState, launchContext, actionTapHandler,
                        customValues = customValues,
                        isHeader = true,
                        onClose = onClose,
                        featureFlagCustomFontsList = featureFlagCustomFontsList,
                        customFonts = customFonts,
                        listItemSku = listItemSku,
                        onSelect = focusChangedHandler
                    )
                }
            }
            // The body starts at an offset of minus its own full height, directly above its
            // resting place, and leaves the same way. For a 200px body, the slide starts at y =
            // -200. Both directions use tween's default duration with LinearOutSlowInEasing.
            AnimatedVisibility(
                visible = isOpen.value,
                enter = slideInVertically(
                    initialOffsetY = { -it / 1 },
                    animationSpec = tween(
                        easing = LinearOutSlowInEasing
                    )
                ),
                exit = slideOutVertically(
                    targetOffsetY = { -it / 1 },
                    animationSpec = tween(
                        easing = LinearOutSlowInEasing
                    )
                )
            ) {
                // Display all the components in the container in a column
                // based on the 'direction' property
                for (child in headerComponents) {
                    wrapVerticalChild(
                        child,
                        headerComponents
                    ) {
                        RenderPaywallComponent(
                            expanded, child, selectedSKU, skus,
                            skuMenus, componentStates, initialState, launchContext, actionTapHandler,
                            customValues = customValues,
                            isHeader = true,
                            onClose = onClose,
                            featureFlagCustomFontsList = featureFlagCustomFontsList,
                            customFonts = customFonts,
                            listItemSku = listItemSku,
                            onSelect = focusChangedHandler
                        )
                    }
                }
            }
        }
    } else {
        // Default to horizontal, displays children in a row
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Display the container header component
            Row(
                modifier = Modifier.zIndex(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Same header choice and z-ordering as the vertical branch, laid out side by side.
                collapseHeader?.let {
                    RenderPaywallComponent(
                        expanded, it, selectedSKU, skus,
                        skuMenus, componentStates, initialState, launchContext, actionTapHandler,
                        customValues = customValues,
                        isHeader = true,
                        onClose = onClose,
                        featureFlagCustomFontsList = featureFlagCustomFontsList,
                        customFonts = customFonts,
                        listItemSku = listItemSku,
                        onSelect = focusChangedHandler
                    )
                }
            }
            // Display all the components in the container in a row
            // based on the 'direction' property
            AnimatedVisibility(
                visible = isOpen.value,
                enter = slideInHorizontally(
                    initialOffsetX = { -it / 1 },
                    animationSpec = tween(
                        easing = LinearOutSlowInEasing
                    )
                ),
                exit = slideOutHorizontally(
                    targetOffsetX = { -it / 1 },
                    animationSpec = tween(
                        easing = LinearOutSlowInEasing
                    )
                )
            ) {
                // The enclosing animation slides the body horizontally from minus its own width
                // and back out the same way. For a 150px-wide body, it starts at x = -150.
                for (child in headerComponents) {
                    wrapHorizontalChild(
                        child,
                        headerComponents
                    ) {
                        RenderPaywallComponent(
                            expanded, child, selectedSKU, skus,
                            skuMenus, componentStates, initialState, launchContext, actionTapHandler,
                            customValues = customValues,
                            isHeader = true,
                            onClose = onClose,
                            featureFlagCustomFontsList = featureFlagCustomFontsList,
                            customFonts = customFonts,
                            listItemSku = listItemSku,
                            onSelect = focusChangedHandler
                        )
                    }
                }
            }
        }
    }
}

/**
 * Selects the header the same way the composable does and returns the expanded template of the
 * first TextComponent among its resolved children. The result is an empty string when none is
 * found. For example, a closed header container holding an image and then a text component yields
 * that text with its template expanded.
 */
internal fun CollapsibleContainerComponent.getHeaderText(
    selectedSKU: NamiSKU?,
    skus: List<NamiSKU>,
    customData: Map<String, Any?>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    componentStates: Map<String, Map<String, Any?>>?,
    customValues: Map<String, Any?>?,
    skuMenus: List<SkuMenu>,
    isOpen: Boolean
): String {
    // Only a ContainerComponent header is searched; any other header type hands a null list to
    // resolveConditionalComponents. This resolution passes no composerFlags, unlike the body's.
    val headerComponents = ((collapseHeader ?: if (isOpen) {
        headerOpen
    } else {
        headerClosed
    }) as? ContainerComponent)?.components.resolveConditionalComponents(
        selectedSKU, skus, customData, initialState, launchContext, skuMenus
    )
    // filterIsInstance looks only at the direct children, so text inside nested containers is
    // never found. Only the first match counts.
    return headerComponents.filterIsInstance<TextComponent>().firstOrNull()?.text?.let {
        it.expandTemplate(
            selectedSKU,
            skus,
            customData,
            initialState,
            launchContext,
            componentStates,
            customValues,
            skuMenus
        )
    } ?: ""
}
