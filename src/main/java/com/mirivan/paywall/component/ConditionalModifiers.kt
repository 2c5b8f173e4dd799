/*
 * Turns a paywall component into Compose UI. renderComponent first rewrites the component with
 * whichever conditions hold, stops if that leaves it hidden, builds its modifier chain through
 * UiUtils, and then branches on the component's type. Texts, images, buttons, spacers and plain or
 * product containers are drawn here. Buttons and containers lay out their children through
 * renderContainer, which calls back into renderComponent for each child with the same screen
 * state. The top-level wrappers map other callers' parameter lists and handler types onto
 * renderComponent, and conditional and applyIf add modifiers only when a condition is true.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mirivan.api.model.CustomFont
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.component.ButtonComponent
import com.mirivan.api.model.component.CollapsibleContainerComponent
import com.mirivan.api.model.component.ContainerComponent
import com.mirivan.api.model.component.ImageComponent
import com.mirivan.api.model.component.PlayPauseButtonComponent
import com.mirivan.api.model.component.ProductContainerComponent
import com.mirivan.api.model.component.ResponsiveGridComponent
import com.mirivan.api.model.component.SegmentPickerComponent
import com.mirivan.api.model.component.SpacerComponent
import com.mirivan.api.model.component.StackComponent
import com.mirivan.api.model.component.TextComponent
import com.mirivan.api.model.component.VideoComponent
import com.mirivan.api.model.component.VolumeButtonComponent
import com.mirivan.api.model.component.custom.ContentAlignmentMapper
import com.mirivan.api.model.component.custom.ImageFitMapper
import com.mirivan.api.model.component.custom.Orientation
import com.mirivan.api.model.component.custom.PaywallAction
import com.mirivan.api.model.component.custom.UserAction
import com.mirivan.api.model.component.custom.expandTemplate
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.VideoPaywallPlayer
import com.mirivan.paywall.VideoPlayerManager
import com.mirivan.paywall.component.components.NamiCollapsibleContainer
import com.mirivan.paywall.component.components.NamiPaywallResponsiveGrid
import com.mirivan.paywall.component.components.NamiPaywallSegmentPicker
import com.mirivan.paywall.component.components.NamiStack
import com.mirivan.paywall.component.components.VideoPlayPauseButton
import com.mirivan.paywall.component.components.VideoVolumeButton
import com.mirivan.paywall.component.utils.UiUtils
import com.mirivan.paywall.component.utils.parseRgbColor
import com.mirivan.paywall.model.PaywallLaunchContext

/**
 * The component renderer: draws a paywall component by its type, with its conditional
 * attributes applied, its texts filled from smart text, and its taps sent to the screen's action
 * handler. Stacks, segment pickers, collapsible containers, responsive grids and the video and its
 * buttons are drawn by their own composables, which render their children through here.
 */
internal object ConditionalModifiers {

    /** The modifier with ifTrue applied when the condition holds, else with ifFalse, if any. */
    @Composable
    fun conditional(
        modifier: Modifier,
        condition: Boolean,
        ifFalse: (@Composable Modifier.() -> Modifier)? = null,
        ifTrue: @Composable Modifier.() -> Modifier
    ): Modifier = if (condition) modifier.ifTrue() else ifFalse?.invoke(modifier) ?: modifier

    /**
     * Draws the component. The Boolean (selected) is the screen's leanback flag, which the
     * components pass on; componentStates holds the per-SKU smart-text values, customData the
     * "context." values and customValues the values of a responsive grid's loop item.
     */
    @Composable
    fun renderComponent(
        selected: Boolean,
        component: BasePaywallComponent,
        sku: NamiSKU?,
        skus: List<NamiSKU>,
        skuMenus: List<SkuMenu>,
        componentStates: Map<String, Map<String, Any>>?,
        initialState: InitialState?,
        launchContext: PaywallLaunchContext?,
        actionTapHandler: (UserAction, NamiSKU?, String?, String?, String?) -> Unit,
        customData: Map<String, Any>?,
        customValues: Map<String, Any>?,
        onClose: () -> Unit = {},
        dismissible: Boolean = false,
        customFonts: Map<String, CustomFont>? = null,
        name: String? = null,
        focusChangedHandler: (id: String) -> Unit = {},
        extraFlags: Map<String, Any>? = null,
        paywallPlayerManager: VideoPaywallPlayer =
            (LocalContext.current as ComponentPaywallBaseActivity).viewModel.stateFlow.value.paywallVideoManager
    ) {
        // Conditions are merged before anything else so that the hidden check, the modifier chain
        // and every branch below read the attributes that hold for this SKU and context, not the
        // template's own.
        val resolved = UiUtils.mergeConditionAttributes(component, sku, launchContext, initialState, skuMenus, customData, skus, extraFlags)
        // A hidden component returns before it draws, remembers state or renders children, so its
        // whole subtree is left out of the layout and takes no space.
        if (resolved.hidden == true) return
        // The leanback flag travels as the focused argument of the modifier chain. The chain is
        // resolved without the loop item's values, since applyComponentModifier passes none on,
        // while the texts below do get them through expand.
        val modifier = UiUtils.applyComponentModifier(Modifier, selected, resolved, sku, skus, customData, initialState, launchContext, componentStates, skuMenus)
        // Every text, colour and image address of this component goes through expand, so
        // smart-text placeholders are filled from the current SKU, the context values, the per-SKU
        // states and, inside a grid loop, the loop item's values.
        fun expand(text: String) = text.expandTemplate(sku, skus, customData, initialState, launchContext, componentStates, skuMenus = skuMenus, nestedVariables = customValues)
        // The video buttons take a handler that is also given no action; the screen's handler is sent only actions.
        val videoTapHandler: (UserAction?, NamiSKU?, String?, String?, String?) -> Unit =
            { action, tapSku, id, label, value -> UiUtils.invokeAction(actionTapHandler, action, null, tapSku, id, label, value) }
        // The manager is remembered under the player it wraps, so it is built once per player and
        // rebuilt only when a different one is passed in. The coroutine scope it is given belongs
        // to this point in the composition and is cancelled when that point leaves it.
        val videoPlayerManager = rememberCoroutineScope().let { scope -> remember(paywallPlayerManager) { VideoPlayerManager(paywallPlayerManager, scope) } }

        // Lays out a list of child components in a row or column whose alignment comes from this
        // resolved component, and draws each child by recursion. The SKU is a parameter so that a
        // product container can give each set of children its own SKU while everything else stays
        // the screen's.
        @Composable
        fun children(components: List<BasePaywallComponent>?, direction: Orientation?, spacing: Int?, modifier: Modifier, sku: NamiSKU?) =
            renderContainer(components, direction, spacing, resolved, modifier) {
                // The player manager is passed on explicitly so nested components share the top
                // call's manager and never evaluate the default, which reads the view model off
                // the current activity.
                renderComponent(selected, it, sku, skus, skuMenus, componentStates, initialState, launchContext, actionTapHandler,
                    customData, customValues, onClose, dismissible, customFonts, name, focusChangedHandler, extraFlags, paywallPlayerManager)
            }

        // The branches are tried in order and the first type that matches wins, so a subtype has
        // to be listed before any supertype whose branch would also match it.
        when (resolved) {
            is TextComponent -> Text(
                text = expand(resolved.text),
                modifier = modifier,
                color = resolved.fontColor?.let { parseRgbColor(expand(it)) } ?: Color.Unspecified,
                fontSize = UiUtils.toDpFromDouble(resolved.fontSize)?.value?.sp ?: 14.sp,
                textAlign = androidx.compose.ui.text.style.TextAlign.Companion.run {
                    // Indexing this list after subtracting one means a mapper result of 1 gives
                    // Left, 2 gives Right and 3 gives Center. For example, a result of 3 picks
                    // index 2, Center. The mapper's result has to stay within 1 to 3.
                    listOf(Left, Right, Center)[ContentAlignmentMapper.toTextAlign(resolved.alignment) - 1]
                }
            )

            is ButtonComponent -> {
                // Remembered so the tap handler's record of the chosen component survives
                // recomposition. Without keys it lasts as long as this button stays at this place
                // in the tree.
                val selectedButton = remember { mutableStateOf<BasePaywallComponent?>(null) }
                // Starts false and is held across recompositions along with the other button
                // state. Both are handed to the same ButtonTapHandler each time the button is
                // drawn.
                val disabled = remember { mutableStateOf(false) }
                // A button is a clickable container. Its children go in a row unless the button
                // sets a direction, and the click is added at the end of the component's modifier
                // chain.
                children(
                    resolved.components, resolved.direction ?: Orientation.HORIZONTAL, resolved.spacing,
                    modifier.clickable(onClick = ButtonTapHandler(null, selectedButton, resolved, actionTapHandler, resolved, sku, sku?.id, disabled)),
                    sku
                )
            }

            is ImageComponent -> AsyncImage(
                model = resolved.url?.let(::expand),
                contentDescription = resolved.url?.let(::expand),
                modifier = modifier,
                contentScale = ImageFitMapper.toContentScale(resolved.imageCropping)
            )

            is VideoComponent -> com.mirivan.paywall.component.components.VideoComponent(
                resolved, selected, sku, customData, skus, componentStates, initialState, launchContext, customFonts, paywallPlayerManager, skuMenus
            )

            is SegmentPickerComponent -> NamiPaywallSegmentPicker(
                selected, resolved, sku, skus, componentStates, initialState, launchContext, videoTapHandler,
                customData, customValues, customFonts = customFonts, skuMenus = skuMenus
            )

            is StackComponent -> NamiStack(
                selected, resolved, sku, skus, skuMenus, componentStates, initialState, launchContext, actionTapHandler,
                customData, customValues, onClose, dismissible, customFonts, name, focusChangedHandler, extraFlags
            )

            is CollapsibleContainerComponent -> NamiCollapsibleContainer(
                selected, resolved, sku, skus, componentStates, initialState, launchContext, onClose, actionTapHandler,
                customData, customValues, skuMenus = skuMenus, featureFlagCustomFontsList = false, customFonts = customFonts,
                focusChangedHandler = focusChangedHandler, composerFlags = extraFlags
            )

            is ResponsiveGridComponent -> NamiPaywallResponsiveGrid(
                selected, resolved, sku, skus, skuMenus, componentStates, initialState, launchContext, actionTapHandler,
                customData, customValues, onClose, parentTraversalGroup = false, customFonts = customFonts,
                traversalGroupID = null, focusChangedHandler = focusChangedHandler
            )

            is PlayPauseButtonComponent -> VideoPlayPauseButton(
                selected, resolved, videoPlayerManager, sku, customData, skus, componentStates, initialState, launchContext,
                videoTapHandler, false, false, sku?.featured == true, customFonts, name, { it?.let(focusChangedHandler) },
                customValues, skuMenus, extraFlags
            )

            is VolumeButtonComponent -> VideoVolumeButton(
                selected, resolved, videoPlayerManager, sku, customData, skus, componentStates, initialState, launchContext,
                videoTapHandler, false, false, sku?.featured == true, customFonts, name, { it?.let(focusChangedHandler) },
                customValues, skuMenus, extraFlags
            )

            // One set of the container's components for each SKU of the current group.
            is ProductContainerComponent -> renderContainer(skus, resolved.direction, resolved.spacing, resolved, modifier) { productSku ->
                children(resolved.productBaseComponents ?: resolved.components, Orientation.VERTICAL, null, Modifier, productSku)
            }

            is ContainerComponent -> children(resolved.components, resolved.direction, resolved.spacing, modifier, sku)
            is SpacerComponent -> Spacer(modifier)
            // Other types have no renderer on this screen.
            else -> Unit
        }
    }

    /** The items in a row (horizontal) or a column, spaced and aligned as the container says. */
    @Composable
    fun <T> renderContainer(
        items: List<T>?,
        direction: Orientation?,
        spacing: Int?,
        container: BasePaywallComponent,
        modifier: Modifier,
        content: @Composable (T) -> Unit
    ) {
        // spacedBy puts the gap only between neighbouring items, never before the first or after
        // the last. A null spacing gives none; for example, a spacing of 8 with three items adds
        // 16dp in all.
        val gap = Arrangement.spacedBy((spacing ?: 0).dp)
        // Only HORIZONTAL gives a row; VERTICAL, any other value and null all give a column.
        if (direction == Orientation.HORIZONTAL) {
            // In a row the cross axis is vertical, so the container's verticalAlignment is used,
            // falling back to its general alignment when unset.
            Row(modifier, horizontalArrangement = gap,
                verticalAlignment = ContentAlignmentMapper.toVerticalAlignment(container.verticalAlignment ?: container.alignment)) {
                // A null list draws nothing, but the row itself is still laid out with the
                // modifier, so its size, fill and border still show.
                items.orEmpty().forEach { content(it) }
            }
        } else {
            // In a column the cross axis is horizontal, so horizontalAlignment is read first and
            // the general alignment is the fallback.
            Column(modifier, verticalArrangement = gap,
                horizontalAlignment = ContentAlignmentMapper.toHorizontalAlignment(container.horizontalAlignment ?: container.alignment, false)) {
                // Items are drawn in list order, top to bottom, each through the caller's content
                // lambda.
                items.orEmpty().forEach { content(it) }
            }
        }
    }

    /** The stand-in for a product's text while its SKU has no store product or values yet. */
    @Composable
    fun ProductPlaceholder(isActive: Boolean) {
        // A full-width light grey bar marks where the product's text will go: 24dp tall when
        // active, 16dp otherwise.
        Box(Modifier.fillMaxWidth().height(if (isActive) 24.dp else 16.dp).background(Color.LightGray))
    }
}

/** [ConditionalModifiers.conditional] on this modifier. */
@Composable
internal fun Modifier.conditional(
    condition: Boolean,
    ifFalse: (@Composable Modifier.() -> Modifier)? = null,
    ifTrue: @Composable Modifier.() -> Modifier
): Modifier = ConditionalModifiers.conditional(this, condition, ifFalse, ifTrue)

/** A collapsible container's child: [ConditionalModifiers.renderComponent] under the names that its content classes use. */
@Composable
internal fun renderComponent(
    parentExpanded: Boolean,
    component: BasePaywallComponent,
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    paywallEntries: List<SkuMenu>,
    componentStates: Map<String, Map<String, Any>>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    onUserAction: (UserAction, NamiSKU, String?, String?, String?) -> Unit,
    customData: Map<String, Any>?,
    inCollapsibleContainer: Boolean,
    onClose: () -> Unit,
    collapsed: Boolean,
    customFonts: Map<String, CustomFont>?,
    name: String?,
    onSelect: (String) -> Unit
) = @Suppress("UNCHECKED_CAST") ConditionalModifiers.renderComponent(
    parentExpanded, component, sku, skus, paywallEntries, componentStates, initialState, launchContext,
    onUserAction as (UserAction, NamiSKU?, String?, String?, String?) -> Unit, customData, null, onClose,
    customFonts = customFonts, name = name, focusChangedHandler = onSelect
)

/** A collapsible container's header or body child, under the names that NamiCollapsibleContainer uses. */
@Composable
internal fun RenderPaywallComponent(
    expanded: Boolean,
    component: BasePaywallComponent,
    selectedSKU: NamiSKU?,
    skus: List<NamiSKU>,
    skuMenus: List<SkuMenu>,
    componentStates: Map<String, Map<String, Any>>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    actionTapHandler: (UserAction, NamiSKU?, String?, String?, String?) -> Unit,
    customValues: Map<String, Any?>? = null,
    isHeader: Boolean = false,
    onClose: () -> Unit = {},
    featureFlagCustomFontsList: Boolean = false,
    customFonts: Map<String, CustomFont>? = null,
    listItemSku: String? = null,
    onSelect: (String) -> Unit = {}
) = @Suppress("UNCHECKED_CAST") ConditionalModifiers.renderComponent(
    expanded, component, selectedSKU, skus, skuMenus, componentStates, initialState, launchContext, actionTapHandler,
    null, customValues as Map<String, Any>?, onClose, customFonts = customFonts, focusChangedHandler = onSelect
)

/** A responsive grid's cell, drawn for its loop item, under the names that NamiPaywallResponsiveGrid uses. */
@Composable
internal fun composeComponent(
    loading: Boolean,
    component: BasePaywallComponent,
    currentSku: NamiSKU?,
    availableSkus: List<NamiSKU>,
    skuMenus: List<SkuMenu>,
    customData: Map<String, Map<String, Any>>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    onUserAction: (UserAction, NamiSKU, String, String, String) -> Unit,
    variables: Map<String, Any>?,
    componentStates: Map<String, Any>?,
    onClose: () -> Unit = {},
    widthIsDefault: Boolean = true,
    heightIsDefault: Boolean = true,
    parentWidthIsPercent: Boolean = false,
    parentTraversalGroup: Boolean = false,
    customFonts: Map<String, CustomFont>? = null,
    traversalGroupID: String? = null,
    onTraversalFocused: (String) -> Unit = {},
    loopItem: Map<String, Any>? = null
) = @Suppress("UNCHECKED_CAST") ConditionalModifiers.renderComponent(
    loading, component, currentSku, availableSkus, skuMenus, customData, initialState, launchContext,
    onUserAction as (UserAction, NamiSKU?, String?, String?, String?) -> Unit, variables, loopItem, onClose,
    customFonts = customFonts, focusChangedHandler = onTraversalFocused
)

/** A video button's child, under the names that the video buttons use; the button's own tap covers it. */
@Composable
internal fun ChildRenderer(
    isTV: Boolean,
    component: BasePaywallComponent,
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    skuMenus: List<SkuMenu>,
    componentStates: Map<String, Map<String, Any>?>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    actionTapHandler: (UserAction?, NamiSKU?, String?, String?, String?) -> Unit,
    customDataPoints: Map<String, Any?>? = null,
    onTap: () -> Unit = {},
    fillWidth: Boolean = false,
    fillHeight: Boolean = false,
    isFocused: Boolean = false,
    isFeaturedSku: Boolean = false,
    localFontFamily: Map<String, CustomFont>? = null,
    componentName: String? = null,
    focusChangedHandler: (String?) -> Unit = {},
    parentAction: PaywallAction? = null,
    selectedAttributes: Map<String, Any?>? = null
) = @Suppress("UNCHECKED_CAST") ConditionalModifiers.renderComponent(
    isTV, component, sku, skus, skuMenus, componentStates as Map<String, Map<String, Any>>?, initialState, launchContext,
    actionTapHandler, customDataPoints as Map<String, Any>?, null, customFonts = localFontFamily, name = componentName,
    focusChangedHandler = focusChangedHandler, extraFlags = selectedAttributes as Map<String, Any>?
)

/**
 * The modifier passed through the modifier function that block gives, when the condition holds:
 * a background class, whose composable invoke is called as a member (the compiler gives such a
 * supertype no bridge to call it through), or a function lowered by hand to take the composer.
 */
@Suppress("UNCHECKED_CAST")
@Composable
internal fun Modifier.applyIf(condition: Boolean, block: () -> Any): Modifier {
    // When the condition is false the block is never called, so it may build costly modifiers or
    // read values that exist only when the condition holds.
    if (!condition) return this
    // The block's result is matched by type. The three background modifier classes are applied by
    // calling them on this modifier. Anything else must be a function of the modifier, the
    // composer and an Int, and it gets the current composer and 0. A result of any other type
    // fails at the cast.
    return when (val modifier = block()) {
        is ColorBackgroundModifier -> modifier(this)
        is GradientBackgroundModifier -> modifier(this)
        is BrushBackgroundModifier -> modifier(this)
        else -> (modifier as Function3<Modifier, Composer, Int, Modifier>).invoke(this, currentComposer, 0)
    }
}
