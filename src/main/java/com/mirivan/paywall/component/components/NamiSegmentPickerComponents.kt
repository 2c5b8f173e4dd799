/*
 * Renders a paywall segmented picker as a row or column of tappable text items, with a sliding
 * highlight behind the active item. NamiPaywallSegmentPicker resolves the conditional
 * configuration for itself and its children, then keeps the active index in remembered state. On
 * every recomposition it takes that index from initialState's currentGroupId when the group list
 * is present; in the horizontal layout a tap also sets it. Each item works out its own active
 * state by comparing its template-resolved id with currentGroupId, and that state picks its font
 * and color. ActiveTabIndicator is laid out first in the same Box and reports its width, which the
 * picker multiplies by the active index to animate its offset.
 */
package com.mirivan.paywall.component.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.mirivan.api.model.CustomFont
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.component.SegmentPickerComponent
import com.mirivan.api.model.component.SegmentPickerItemComponent
import com.mirivan.api.model.component.custom.UserAction
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.model.PaywallLaunchContext
import com.mirivan.store.StoreState
import com.mirivan.paywall.component.ConditionalModifiers
import com.mirivan.paywall.component.utils.UiUtils
import com.mirivan.paywall.component.utils.CssColorParser
import com.mirivan.paywall.component.utils.HorizontalChildWrapper
import com.mirivan.paywall.component.utils.VerticalChildWrapper
import com.mirivan.paywall.component.utils.segmentItemActiveState
import com.mirivan.paywall.component.utils.segmentItemStyle
import com.mirivan.util.markdown.MarkdownText
import com.mirivan.api.model.component.custom.ContentAlignmentMapper
import com.mirivan.api.model.component.custom.Orientation
import com.mirivan.api.model.component.custom.resolveTemplateValue
import kotlin.math.max

// SEGMENT PICKER COMPONENTS
@Composable
fun NamiPaywallSegmentPicker(
    isActive: Boolean,
    component: SegmentPickerComponent,
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    variables: Map<String, Map<String, Any?>>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    actionTapHandler: (UserAction?, NamiSKU?, String?, String?, String?) -> Unit,
    nestedVariables: Map<String, Any?>?,
    extraVariables: Map<String, Any?>?,
    isFirstGroup: Boolean = false,
    isExpanded: Boolean = false,
    isCentered: Boolean = false,
    customFonts: Map<String, CustomFont>?,
    skuMenus: List<SkuMenu>,
) {
    // The conditional rules are applied before anything reads the picker's direction, alignment or
    // children. The cast requires the resolver to return a SegmentPickerComponent.
    val resolvedComponent = UiUtils.resolveConditionalComponents(
        component,
        sku,
        skus,
        nestedVariables,
        initialState,
        launchContext,
        skuMenus,
    ) as SegmentPickerComponent

    // Children are resolved separately, and this list rather than component.components feeds the
    // indicator lookup and the rendered items, so every index below refers to it.
    val resolvedChildren = UiUtils.resolveConditionalComponentList(
        resolvedComponent.components,
        sku,
        skus,
        nestedVariables,
        initialState,
        launchContext,
        skuMenus,
    )

    // The modifier is built from the inside out: decoration with a 0.dp argument, then sizing
    // honoring isExpanded, then fillMaxSize only when isFirstGroup is true, then background.
    val pickerModifier =
        UiUtils.applyComponentBackground(
            ConditionalModifiers.conditional(
                UiUtils.applyComponentSizing(
                    UiUtils.applyComponentDecoration(
                        Modifier,
                        isActive,
                        resolvedComponent,
                        0.dp,
                        sku,
                        skus,
                        nestedVariables,
                        initialState,
                        launchContext,
                        variables,
                        extraVariables,
                        skuMenus,
                    ),
                    isActive,
                    resolvedComponent,
                    isExpanded = isExpanded,
                ),
                isFirstGroup,
                null,
            ) { fillMaxSize() },
            isActive,
            resolvedComponent,
            sku,
            skus,
            nestedVariables,
            initialState,
            launchContext,
            variables,
            extraVariables,
            skuMenus,
        )

    // Both values are null when initialState is null, and then the group lookup below is skipped.
    val availableGroups = initialState?.groups
    val currentGroupId = initialState?.currentGroupId

    // Starts at the first tab. remember keeps it across recompositions, so a value written by a
    // tap survives until the group lookup overwrites it.
    val activeIndex = remember { mutableStateOf(0) }

    if (currentGroupId != null && availableGroups != null) {
        // indexOfFirst yields -1 when no group matches, and max clamps that to 0. For example,
        // groups [a, b, c] with currentGroupId c gives 2, while z gives -1 and then 0. This runs
        // on every recomposition, so while currentGroupId is set it wins over a tap-written index.
        val idx = availableGroups.indexOfFirst { group -> group.id == currentGroupId }
        activeIndex.value = max(0, idx)
    }

    // Stays 0.dp until the indicator's first layout pass, so the first frame targets offset 0
    // whatever the index is.
    val indicatorWidth = remember { mutableStateOf(0.dp) }
    val density = LocalDensity.current

    // The target is one indicator width per index step. For example, a 300dp picker with three
    // children gives a 100dp indicator, so activeIndex 2 targets 200dp. Changes slide linearly
    // over 100 ms instead of jumping.
    val indicatorOffsetX by
        animateDpAsState(
            targetValue = indicatorWidth.value * activeIndex.value,
            animationSpec =
                tween(
                    durationMillis = 100,
                    easing = LinearEasing,
                ),
        )

    // Only HORIZONTAL gets the Row layout with tap-driven index updates; every other direction
    // value falls through to the Column branch.
    if (resolvedComponent.direction == Orientation.HORIZONTAL) {
        // Indexing resolvedChildren with activeIndex requires the list to hold an element at that
        // position.
        Box(modifier = pickerModifier) {
            // the indicator reports its measured width so the offset animation can step by whole tabs
            ActiveTabIndicator(
                indicatorOffsetX.value,
                Modifier.onGloballyPositioned {
                    // The pixel width is converted with the current density so the stored value is
                    // in dp, the same unit the offset animation multiplies.
                    indicatorWidth.value = with(density) { it.size.width.toDp() }
                },
                sku,
                skus,
                nestedVariables,
                initialState,
                launchContext,
                variables,
                resolvedChildren[activeIndex.value] as SegmentPickerItemComponent,
                extraVariables,
                isActive,
                resolvedChildren,
                activeIndex.value,
                component,
                skuMenus,
            )
            // The Row comes after the indicator inside the Box, so the items are drawn over the
            // highlight.
            Row(
                modifier = Modifier,
                verticalAlignment =
                    if (isCentered) {
                        // isCentered overrides the configured alignment entirely.
                        Alignment.CenterVertically
                    } else {
                        ContentAlignmentMapper.toVerticalAlignment(resolvedComponent.alignment)
                    },
            ) {
                // forEachIndexed keeps each item's position so its tap can store that position as
                // the new activeIndex.
                resolvedChildren.forEachIndexed { index, childComponent ->
                    HorizontalChildWrapper(childComponent, resolvedChildren) {
                        // Every resolved child must be a SegmentPickerItemComponent, or this cast
                        // throws.
                        val itemComponent = childComponent as SegmentPickerItemComponent
                        // The callback receives the item's unresolved id and forwards it as the
                        // fourth argument next to the picker's id. The last argument is always
                        // null here.
                        NamiPaywallSegmentPickerItem(
                            isActive = isActive,
                            component = itemComponent,
                            sku = sku,
                            skus = skus,
                            variables = variables,
                            initialState = initialState,
                            launchContext = launchContext,
                            nestedVariables = nestedVariables,
                            extraVariables = extraVariables,
                            onTabChanged = {
                                activeIndex.value = index
                                actionTapHandler(itemComponent.onTap, sku, resolvedComponent.id, it, null)
                            },
                            customFonts = customFonts,
                            skuMenus = skuMenus,
                        )
                    }
                }
            }
        }
    } else {
        // Here the Box sizes itself to its tallest content via IntrinsicSize.Max, but only when
        // shouldUseIntrinsicHeight returns true for this picker.
        Box(
            modifier =
                ConditionalModifiers.conditional(
                    pickerModifier,
                    UiUtils.shouldUseIntrinsicHeight(resolvedComponent),
                    null,
                ) { height(IntrinsicSize.Max) },
        ) {
            // This is the same indicator as in the horizontal branch: one n-th of the width, full
            // height, shifted along x by the animated offset.
            ActiveTabIndicator(
                indicatorOffsetX.value,
                Modifier.onGloballyPositioned {
                    indicatorWidth.value = with(density) { it.size.width.toDp() }
                },
                sku,
                skus,
                nestedVariables,
                initialState,
                launchContext,
                variables,
                resolvedChildren[activeIndex.value] as SegmentPickerItemComponent,
                extraVariables,
                isActive,
                resolvedChildren,
                activeIndex.value,
                component,
                skuMenus,
            )
            Column(
                modifier = Modifier,
                horizontalAlignment =
                    if (isCentered) {
                        // isCentered overrides the configured horizontal alignment.
                        Alignment.CenterHorizontally
                    } else {
                        ContentAlignmentMapper.toHorizontalAlignment(resolvedComponent.alignment, false)
                    },
            ) {
                resolvedChildren.forEach { childComponent ->
                    VerticalChildWrapper(childComponent, resolvedChildren, isFirstGroup, true) {
                        val itemComponent = childComponent as SegmentPickerItemComponent
                        // In this branch a tap only forwards to actionTapHandler; activeIndex
                        // changes only through the currentGroupId lookup at the top.
                        NamiPaywallSegmentPickerItem(
                            isActive = isActive,
                            component = itemComponent,
                            sku = sku,
                            skus = skus,
                            variables = variables,
                            initialState = initialState,
                            launchContext = launchContext,
                            nestedVariables = nestedVariables,
                            extraVariables = extraVariables,
                            onTabChanged = {
                                actionTapHandler(itemComponent.onTap, sku, resolvedComponent.id, it, null)
                            },
                            customFonts = customFonts,
                            skuMenus = skuMenus,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders one tab as markdown text inside a full-size tap target. Its active styling depends on
 * whether its resolved id equals currentGroupId, not on the picker's activeIndex.
 */
@Composable
fun NamiPaywallSegmentPickerItem(
    isActive: Boolean,
    component: SegmentPickerItemComponent,
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    variables: Map<String, Map<String, Any?>>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    nestedVariables: Map<String, Any?>?,
    extraVariables: Map<String, Any?>?,
    onTabChanged: (String) -> Unit,
    customFonts: Map<String, CustomFont>?,
    skuMenus: List<SkuMenu>,
) {
    // The id is template-resolved before the comparison, so an id built from variables can still
    // match the group id. When initialState is null, the comparison is against null.
    val isTabActive =
        resolveTemplateValue(
            component.id,
            sku,
            skus,
            nestedVariables,
            initialState,
            launchContext,
            variables,
            extraVariables,
            skuMenus,
        ) == initialState?.currentGroupId

    // isTabActive above is computed from the id of the unresolved component; this resolved copy
    // supplies text, fonts, colors and alignment.
    val resolvedComponent =
        UiUtils.resolveConditionalComponents(
            component,
            sku,
            skus,
            nestedVariables,
            initialState,
            launchContext,
            skuMenus,
        ) as SegmentPickerItemComponent

    // if the text content is blank, don't render this text
    if (resolvedComponent.text.isBlank()) {
        return
    }

    val resolvedText =
        resolveTemplateValue(
            resolvedComponent.text,
            sku,
            skus,
            nestedVariables,
            initialState,
            launchContext,
            variables,
            extraVariables,
            skuMenus,
        )
    // A second check is needed because raw text can be non-blank yet resolve to blank. An early
    // return emits nothing, so the item takes no space and has no click area.
    if (resolvedText.isBlank()) {
        return
    }

    // This is null when customFonts is null, no font name is set for the current state, the
    // resolved name is not a key in customFonts, or StoreState has no loaded entry for that font
    // id. Any of these leaves MarkdownText without a custom typeface.
    val fontFamily =
        customFonts?.let {
            // The name is chosen by isTabActive, so switching tabs can switch the typeface.
            val fontName =
                if (isTabActive) {
                    resolvedComponent.activeFontName
                } else {
                    resolvedComponent.inactiveFontName
                }
            val fontGuid =
                fontName?.let {
                    resolveTemplateValue(
                        fontName,
                        sku,
                        skus,
                        nestedVariables,
                        initialState,
                        launchContext,
                        variables,
                        extraVariables,
                        skuMenus,
                    )
                }
            // The resolved name is the key into customFonts, but the loaded-font cache is keyed by
            // that font's fontId.
            val font = fontGuid?.let { customFonts[it] }
            val typeface = font?.let { StoreState.loadedFonts[font.fontId] }
            // The value is the whole cache entry; only its second component is handed to
            // MarkdownText below.
            typeface
        }

    // Both the active and the inactive color are run through template resolution.
    val fontColor =
        if (isTabActive) {
            // Either color stays null when it is unset, and parseColorOrDefault receives that
            // null.
            resolvedComponent.activeFontColor?.let {
                resolveTemplateValue(
                    it,
                    sku,
                    skus,
                    nestedVariables,
                    initialState,
                    launchContext,
                    variables,
                    extraVariables,
                    skuMenus,
                )
            }
        } else {
            resolvedComponent.inactiveFontColor?.let {
                resolveTemplateValue(
                    it,
                    sku,
                    skus,
                    nestedVariables,
                    initialState,
                    launchContext,
                    variables,
                    extraVariables,
                    skuMenus,
                )
            }
        }

    // Created outside the key block, so the scroll position is kept when the text, color or font
    // changes.
    val scrollState = rememberScrollState()
    val interactionSource = remember { MutableInteractionSource() }

    val pickerItemAlignment =
        ContentAlignmentMapper.toAlignment(
            resolvedComponent.alignment,
        )

    // fillMaxSize makes the whole cell, not just the text, the tap target. Both this Box and the
    // markdown onTap report the unresolved component.id.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = interactionSource,
                    indication = null, // Disable ripple
                    onClick = {
                        onTabChanged(component.id)
                    },
                ),
        contentAlignment = pickerItemAlignment,
    ) {
        // key discards and rebuilds the content whenever the resolved text, color or font changes,
        // so the markdown is composed afresh rather than updated in place.
        key(resolvedText, fontColor, fontFamily) {
            // a SKU without any store product or variables has nothing to show yet
            if (sku != null && sku.productDetails == null && sku.amazonProduct == null &&
                sku.variables?.isEmpty() == true
            ) {
                // The placeholder needs sku.variables to be non-null and empty; when it is null,
                // the text is rendered instead.
                ConditionalModifiers.ProductPlaceholder(isActive)
            } else {
                // Vertical scrolling is added only when the resolved height is a Double. The size
                // always comes from activeFontSize whatever the tab state. The outer modifier uses
                // the unresolved component.
                MarkdownText.Render(
                    text = resolvedText,
                    modifier =
                        UiUtils.applyComponentModifier(
                            ConditionalModifiers.conditional(
                                Modifier,
                                resolvedComponent.height != null && resolvedComponent.height is Double,
                                null,
                            ) { verticalScroll(scrollState) },
                            isActive,
                            component,
                        ),
                    baseTextColor = CssColorParser.parseColorOrDefault(fontColor),
                    baseFontSize =
                        UiUtils.toSp(
                            resolvedComponent.activeFontSize,
                            isActive,
                            sku,
                            nestedVariables,
                            launchContext,
                            variables,
                            extraVariables,
                            skuMenus,
                        ),
                    baseTextAlignment = ContentAlignmentMapper.toTextAlign(resolvedComponent.alignment),
                    baseTextStyle = LocalTextStyle.current,
                    customTypeFace = fontFamily?.second,
                    onTap = { onTabChanged(component.id) },
                )
            }
        }
    }
}

/**
 * Draws the highlight: a content-less Box, full height and one n-th of the picker's width, shifted
 * by offsetX dp. It is styled through modifiers from both the picker and the active item.
 */
@Composable
fun ActiveTabIndicator(
    offsetX: Float,
    modifier: Modifier,
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    variables: Map<String, Any?>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    nestedVariables: Map<String, Map<String, Any?>>?,
    component: SegmentPickerItemComponent,
    extraVariables: Map<String, Any?>?,
    isActive: Boolean,
    components: List<BasePaywallComponent>,
    index: Int,
    segmentPickerComponent: SegmentPickerComponent,
    skuMenus: List<SkuMenu>,
) {
    // The caller passes the item stored at index, so this is true unless an equal item appears
    // earlier, because indexOf compares by equality and returns the first match.
    val isTabActive = index == components.indexOf(component)

    // each segment takes an equal share of the picker width, shifted to the active tab
    val activeRegionModifier =
        modifier
            .fillMaxHeight()
            .fillMaxWidth(1f / components.size)
            .offset(x = offsetX.dp)

    // Picker-level modifiers go on first, and the item's style and active-state modifiers are
    // chained after them.
    val thing = UiUtils.applyComponentModifier(activeRegionModifier, isActive, segmentPickerComponent)

    val doAnotherThing =
        thing
            .segmentItemStyle(
                component,
                initialState,
                sku,
                launchContext,
                skus,
                skuMenus,
                variables,
                nestedVariables,
                extraVariables,
                isActive,
                isTabActive,
            )
            .segmentItemActiveState(
                component,
                isTabActive,
                sku,
                skus,
                variables,
                initialState,
                launchContext,
                nestedVariables,
                null,
                skuMenus,
            )

    // The Box has no children; everything visible comes from the modifier chain.
    return Box(modifier = doAnotherThing)
}
