/*
 * Renders a repeated layout: a templated loop source is resolved to a list, optionally filtered by
 * loop-source conditions, and the component's child list is composed once per remaining item. The
 * loop item is handed to every child through composeComponent, so the same children can show
 * different data per item. A single container modifier is built from margin, size, optional
 * full-height fill, border and fill colour. The direction then chooses a Column, a horizontally
 * scrolling Row or a Box to hold all of the items' children. Every child shares one
 * traversal-group id so focus traversal treats the whole grid as one group.
 */
package com.mirivan.paywall.component.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mirivan.api.model.CustomFont
import com.mirivan.api.model.component.ResponsiveGridComponent
import com.mirivan.api.model.component.TextComponent
import com.mirivan.api.model.component.custom.ContentAlignmentMapper
import com.mirivan.api.model.component.custom.Orientation
import com.mirivan.api.model.component.custom.UserAction
import com.mirivan.api.model.component.custom.evaluateConditions
import com.mirivan.api.model.component.custom.resolveTemplateValue
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.component.composeComponent
import com.mirivan.paywall.component.conditional
import com.mirivan.paywall.component.utils.HorizontalChildWrapper
import com.mirivan.paywall.component.utils.applyBorderModifiers
import com.mirivan.paywall.component.utils.applySizeModifier
import com.mirivan.paywall.component.utils.isPercentString
import com.mirivan.paywall.component.utils.resolveConditionalComponents
import com.mirivan.paywall.component.utils.resolveSize
import com.mirivan.paywall.component.utils.setFillColor
import com.mirivan.paywall.component.utils.setMargin
import com.mirivan.paywall.component.utils.wrapVerticalChild
import com.mirivan.paywall.model.PaywallLaunchContext

/**
 * Composes the grid, or nothing at all when the loop source is absent or is not a list; layout
 * flags from the parent (fillParentHeight, hugContent, centerArrangement) only shape this
 * container and the sizing hints passed to children.
 */
@Composable
internal fun NamiPaywallResponsiveGrid(
    loading: Boolean,
    component: ResponsiveGridComponent,
    currentSku: NamiSKU?,
    skus: List<NamiSKU>,
    skuMenus: List<SkuMenu>,
    customData: Map<String, Map<String, Any>>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    actionTapHandler: (action: UserAction, sku: NamiSKU, skuId: String, skuGroupId: String, pageId: String) -> Unit,
    variables: Map<String, Any>?,
    componentStates: Map<String, Any>?,
    onClose: () -> Unit = {},
    fillParentHeight: Boolean = false,
    hugContent: Boolean = false,
    centerArrangement: Boolean = false,
    parentTraversalGroup: Boolean,
    customFonts: Map<String, CustomFont>?,
    traversalGroupID: String?,
    focusChangedHandler: (String) -> Unit
) {
    // Render nothing when `loopSource` is missing or does not resolve to a list.
    val resolvedLoopSource = component.loopSource?.let { loopSource ->
        resolveTemplateValue(
            string = loopSource,
            currentSku = currentSku,
            availableSkus = skus,
            variableState = variables,
            initialState = initialState,
            launchContext = launchContext,
            customData = customData
        )
    }

    // Any resolved value that is not a List, such as a string or a map, becomes null here and
    // leads to the early return below.
    val rawLoop = resolvedLoopSource as? List<*>

    // Elements that are not maps are kept in place as null rather than dropped, so a resolved list
    // of a map followed by a plain string gives two items, and the second one still renders its
    // children with a null loop item.
    val loopItems = rawLoop?.map { item ->
        @Suppress("UNCHECKED_CAST")
        item as? Map<String, Any>
    }

    // Filtering only happens when loop-source conditions are set; each item, including null
    // entries, is tested with itself as the loop item, and items that fail are removed. Without
    // conditions every item renders.
    val renderItems = component.loopSourceConditions?.let { loopSourceConditions ->
        loopItems?.filter { item ->
            evaluateConditions(
                conditions = loopSourceConditions,
                currentSku = currentSku,
                availableSkus = skus,
                variableState = variables,
                initialState = initialState,
                launchContext = launchContext,
                loopItem = item
            )
        }
    } ?: loopItems

    // Only a missing or non-list loop source stops rendering here; an empty list, or one emptied
    // by the conditions, still composes the decorated container with no children.
    if (renderItems == null) {
        return
    }

    // Shared traversal-group id for all items in this responsive grid.
    val gridTraversalGroupID = component.focusGroupId ?: traversalGroupID

    // The margin chain is built first and passed into applySizeModifier as its starting modifier,
    // with clipping off and the parent-centering flags false.
    val baseModifier = applySizeModifier(
        modifier = Modifier.setMargin(
            loading,
            component,
            0.dp,
            currentSku,
            skus,
            variables,
            initialState,
            launchContext,
            customData,
            componentStates,
            skuMenus,
        ),
        loading = loading,
        component = component,
        clipContent = false,
        hugContent = hugContent,
        parentHorizontalCentered = false,
        parentVerticalCentered = false,
    )
    // Border and fill colour are appended after the margin and size chain, so under Compose
    // modifier ordering they are applied within the bounds that chain sets. Full-size fill is
    // added only when the parent asks this grid to fill its height and the grid's own height is
    // not "fitContent".
    val modifier = baseModifier
        .conditional(fillParentHeight && component.height != "fitContent", null) {
            fillMaxSize()
        }
        .applyBorderModifiers(
            loading = loading,
            component = component,
            sku = currentSku,
            availableSkus = skus,
            variables = variables,
            initialState = initialState,
            launchContext = launchContext,
            customData = customData,
            componentStates = componentStates,
            skipOpacity = false,
            skuMenus = skuMenus,
        )
        .setFillColor(
            component = component,
            sku = currentSku,
            availableSkus = skus,
            variables = variables,
            initialState = initialState,
            launchContext = launchContext,
            customData = customData,
            componentStates = componentStates,
            skipOpacity = false,
            skuMenus = skuMenus
        )

    // Only VERTICAL and HORIZONTAL get linear layouts; any other direction value falls through to
    // the Box branch, which stacks children on top of each other.
    when (component.direction) {
        Orientation.VERTICAL -> {
            val spacing = resolveSize(
                spacing = component.spacing,
                loading = loading,
            )
            // spacedBy puts a fixed gap between consecutive children and positions the whole group
            // by the vertical alignment, which falls back to the general alignment when no
            // vertical alignment is set.
            val verticalArrangement =
                Arrangement.spacedBy(
                    spacing,
                    ContentAlignmentMapper.toVerticalAlignment(
                        component.verticalAlignment
                            ?: component.alignment
                    )
                )
            // centerArrangement overrides any configured horizontal alignment for the column.
            val horizontalAlignment = if (centerArrangement) {
                Alignment.CenterHorizontally
            } else {
                ContentAlignmentMapper.toHorizontalAlignment(
                    component.horizontalAlignment
                        ?: component.alignment,
                    false
                )
            }
            Column(
                modifier = modifier,
                verticalArrangement = verticalArrangement,
                horizontalAlignment = horizontalAlignment
            ) {
                // Every item repeats the full child list. The conditional-component resolution is
                // not given the loop item, so which children appear cannot depend on the item;
                // only composeComponent receives it.
                renderItems.forEach { item ->
                    val resolvedComponents =
                        component.components.resolveConditionalComponents(
                            currentSku = currentSku,
                            availableSkus = skus,
                            variables = variables,
                            initialState = initialState,
                            launchContext = launchContext,
                            skuMenus = skuMenus,
                        )
                    // Each child is placed through wrapVerticalChild with the full sibling list,
                    // so it can size the child relative to its siblings and the parent's
                    // fill-height request.
                    resolvedComponents.forEach { child ->
                        this@Column.wrapVerticalChild(
                            child,
                            resolvedComponents,
                            fillParentHeight,
                            true
                        ) {
                            // Text children only keep their intrinsic width when declared or overridden as "fitContent".
                            val widthIsDefault = if (child is TextComponent &&
                                !child.width.isPercentString()
                            ) {
                                // A String width counts as default unless it is exactly
                                // "fitContent"; for example "fitContent" yields false and "120"
                                // yields true. A non-string width is default unless some condition
                                // attribute overrides width to "fitContent". Percent widths and
                                // non-text children are always treated as default.
                                if (child.width is String) {
                                    child.width != "fitContent"
                                } else {
                                    child.conditionAttributes?.any { attribute ->
                                        attribute.attributes?.let {
                                            it.containsKey("width") && it["width"] == "fitContent"
                                        } == true
                                    } != true
                                }
                            } else {
                                true
                            }
                            // When the grid neither fits nor hugs its content, a child's height
                            // counts as default only if every sibling's height is a percent
                            // string. Heights "50%" and "50%" give true, while "50%" and
                            // "fitContent" give false for all the siblings alike.
                            val heightIsDefault = if (component.height != "fitContent" &&
                                !hugContent
                            ) {
                                resolvedComponents.all {
                                    it.height.isPercentString()
                                }
                            } else {
                                true
                            }
                            composeComponent(
                                loading = loading,
                                component = child,
                                currentSku = currentSku,
                                availableSkus = skus,
                                skuMenus = skuMenus,
                                customData = customData,
                                initialState = initialState,
                                launchContext = launchContext,
                                onUserAction = actionTapHandler,
                                variables = variables,
                                componentStates = componentStates,
                                onClose = onClose,
                                widthIsDefault = widthIsDefault,
                                heightIsDefault = heightIsDefault,
                                parentTraversalGroup = parentTraversalGroup,
                                customFonts = customFonts,
                                traversalGroupID = gridTraversalGroupID,
                                onTraversalFocused = focusChangedHandler,
                                loopItem = item
                            )
                        }
                    }
                }
            }
        }

        // In the horizontal branch, spacing and alignment mirror the vertical branch with the axes
        // swapped.
        Orientation.HORIZONTAL -> {
            val spacing = resolveSize(
                spacing = component.spacing,
                loading = loading,
            )
            // The main-axis alignment passed to spacedBy decides where the spaced row of children
            // sits; centerArrangement forces it to the centre.
            val horizontalArrangement =
                Arrangement.spacedBy(
                    spacing,
                    if (centerArrangement) {
                        Alignment.CenterHorizontally
                    } else {
                        ContentAlignmentMapper.toHorizontalAlignment(
                            component.horizontalAlignment
                                ?: component.alignment,
                            false
                        )
                    }
                )
            // centerArrangement likewise forces vertical centring of the row's children on the
            // cross axis.
            val verticalAlignment = if (centerArrangement) {
                Alignment.CenterVertically
            } else {
                ContentAlignmentMapper.toVerticalAlignment(
                    component.verticalAlignment
                        ?: component.alignment
                )
            }
            // The horizontal scroll is appended after border and fill, so content scrolls inside
            // the decorated bounds. rememberScrollState keeps the scroll offset across
            // recompositions.
            Row(
                modifier = modifier.horizontalScroll(
                    rememberScrollState()
                ),
                horizontalArrangement = horizontalArrangement,
                verticalAlignment = verticalAlignment
            ) {
                // As in the vertical branch, the child list is resolved again for each item
                // without the item and then repeated for it.
                renderItems.forEach { item ->
                    val resolvedComponents =
                        component.components.resolveConditionalComponents(
                            currentSku = currentSku,
                            availableSkus = skus,
                            variables = variables,
                            initialState = initialState,
                            launchContext = launchContext,
                            skuMenus = skuMenus,
                        )
                    // HorizontalChildWrapper receives the sibling list so each child's row sizing
                    // can take its siblings into account.
                    resolvedComponents.forEach { child ->
                        this@Row.HorizontalChildWrapper(
                            child,
                            resolvedComponents
                        ) {
                            // Unlike the vertical branch, no width hint is computed; the child
                            // learns whether the grid's width is a percent string, and its height
                            // hint simply mirrors hugContent.
                            composeComponent(
                                loading = loading,
                                component = child,
                                currentSku = currentSku,
                                availableSkus = skus,
                                skuMenus = skuMenus,
                                customData = customData,
                                initialState = initialState,
                                launchContext = launchContext,
                                onUserAction = actionTapHandler,
                                variables = variables,
                                componentStates = componentStates,
                                parentWidthIsPercent = component.width.isPercentString(),
                                onClose = onClose,
                                heightIsDefault = hugContent,
                                parentTraversalGroup = parentTraversalGroup,
                                customFonts = customFonts,
                                traversalGroupID = gridTraversalGroupID,
                                onTraversalFocused = focusChangedHandler,
                                loopItem = item
                            )
                        }
                    }
                }
            }
        }

        else -> {
            // A single Box holds the children of every item, so all of them are stacked at one
            // shared position given by the general alignment and can overlap.
            Box(
                modifier = modifier,
                contentAlignment = ContentAlignmentMapper.toAlignment(component.alignment),
            ) {
                renderItems.forEach { item ->
                    val resolvedComponents =
                        component.components.resolveConditionalComponents(
                            currentSku = currentSku,
                            availableSkus = skus,
                            variables = variables,
                            initialState = initialState,
                            launchContext = launchContext,
                            skuMenus = skuMenus,
                        )
                    // Children are composed directly with no wrapper, using the same width and
                    // height hints as the horizontal branch.
                    resolvedComponents.forEach { child ->
                        composeComponent(
                            loading = loading,
                            component = child,
                            currentSku = currentSku,
                            availableSkus = skus,
                            skuMenus = skuMenus,
                            customData = customData,
                            initialState = initialState,
                            launchContext = launchContext,
                            onUserAction = actionTapHandler,
                            variables = variables,
                            componentStates = componentStates,
                            parentWidthIsPercent = component.width.isPercentString(),
                            onClose = onClose,
                            heightIsDefault = hugContent,
                            parentTraversalGroup = parentTraversalGroup,
                            customFonts = customFonts,
                            traversalGroupID = gridTraversalGroupID,
                            onTraversalFocused = focusChangedHandler,
                            loopItem = item
                        )
                    }
                }
            }
        }
    }
}
