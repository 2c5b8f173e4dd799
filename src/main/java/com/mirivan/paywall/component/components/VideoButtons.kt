/*
 * Renders two video-control buttons for a paywall: one toggles playback and one toggles sound.
 * Each reads a StateFlow from VideoPlayerManager and switches between two child lists and two tap
 * actions according to that flow's current value. Both follow the same path: resolve the
 * component's conditional attributes, pick the child list and action for the current player state,
 * build one shared modifier chain for position, shadow, border, background, focus, click and size,
 * then lay the children out in a Row or Column. A tap records this component as the source and
 * then invokes the chosen action; when isFeaturedSku next changes, that record decides whether a
 * progress spinner, sized to the last measured button size, is drawn in place of the children. On
 * first composition, a featured SKU marks the button focused and, on TV, moves input focus to it.
 */
package com.mirivan.paywall.component.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.mirivan.api.model.CustomFont
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.component.PlayPauseButtonComponent
import com.mirivan.api.model.component.TextComponent
import com.mirivan.api.model.component.VolumeButtonComponent
import com.mirivan.api.model.component.custom.ContentAlignmentMapper
import com.mirivan.api.model.component.custom.Orientation
import com.mirivan.api.model.component.custom.UserAction
import com.mirivan.api.model.component.custom.resolveVariable
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.VideoPlaybackState
import com.mirivan.paywall.VideoPlayerManager
import com.mirivan.paywall.component.ChildRenderer
import com.mirivan.paywall.component.conditional
import com.mirivan.paywall.component.utils.HorizontalChildWrapper
import com.mirivan.paywall.component.utils.VerticalChildWrapper
import com.mirivan.paywall.component.utils.calculateGlobalOffset
import com.mirivan.paywall.component.utils.dropShadowPadding
import com.mirivan.paywall.component.utils.invokeTapAction
import com.mirivan.paywall.component.utils.isPercentString
import com.mirivan.paywall.component.utils.mergeConditionAttributes
import com.mirivan.paywall.component.utils.parseColorOrDefault
import com.mirivan.paywall.component.utils.setBackground
import com.mirivan.paywall.component.utils.setBorder
import com.mirivan.paywall.component.utils.setDimensions
import com.mirivan.paywall.component.utils.setMoveXAndMoveY
import com.mirivan.paywall.component.utils.setPadding
import com.mirivan.paywall.component.utils.setShadow
import com.mirivan.paywall.component.utils.toSp
import com.mirivan.paywall.model.PaywallLaunchContext

/**
 * Draws the play/pause control; it recomposes whenever playerManger.playbackState emits, so the
 * visible children and the tap action follow the latest playback state. componentName is what
 * focusChangedHandler receives when the button gains focus.
 */
@Composable
internal fun VideoPlayPauseButton(
    isTV: Boolean,
    component: PlayPauseButtonComponent,
    playerManger: VideoPlayerManager,
    sku: NamiSKU?,
    variableAssignments: Map<String, Any?>?,
    skus: List<NamiSKU>,
    resolvedCustomFonts: Map<String, Map<String, Any>?>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    actionTapHandler: (
        action: UserAction?,
        selectedSKU: NamiSKU?,
        paywallId: String?,
        audienceId: String?,
        campaignId: String?
    ) -> Unit,
    isCollapsed: Boolean,
    isReverse: Boolean,
    isFeaturedSku: Boolean,
    resolvedCustomFontsMap: Map<String, CustomFont>?,
    componentName: String? = null,
    focusChangedHandler: (String?) -> Unit,
    customDataPoints: Map<String, Any?>?,
    skuMenus: List<SkuMenu>,
    optionSelectedAttributes: Map<String, Any?>? = null,
) {
    // collectAsState keeps this subscription for the life of the composition; each new state
    // triggers a recomposition that re-selects componentList and onTapAction below.
    val playbackState by playerManger.playbackState.collectAsState()
    // isFocused drives focus styling: it is passed to setBorder, setBackground and every child. It
    // is set both by real focus changes and by the featured-SKU effect at the end.
    val isFocused = remember { mutableStateOf(false) }
    val showSpinner = remember { mutableStateOf(false) }
    // Holds the component whose tap was last fired from this button. The effect below compares it
    // by equality with component to decide whether the spinner belongs here, and it stays set
    // until isFeaturedSku becomes false.
    val passVideoButton = remember { mutableStateOf<BasePaywallComponent?>(null) }
    // Only the TV branch of the final effect asks this requester for focus, so it must already be
    // in the modifier chain when that effect runs.
    val mainRequester = remember { FocusRequester() }
    // The as-cast assumes mergeConditionAttributes returns the type it was given; any other type
    // makes this line throw ClassCastException.
    val resolvedComponent =
            mergeConditionAttributes(
                    component,
                    sku,
                    skus,
                    variableAssignments,
                    initialState,
                    launchContext,
                    skuMenus,
                    customDataPoints,
                    optionSelectedAttributes,
            ) as
                    PlayPauseButtonComponent
    // Children come from the unmerged component and are resolved further down as a list. Any state
    // other than PLAYING, not only a paused one, selects pausedComponents.
    val componentList =
            if (playbackState == VideoPlaybackState.PLAYING) component.playingComponents
            else component.pausedComponents
    // The action is read from resolvedComponent, so conditional attributes can replace
    // onPlayingTap or onPausedTap. The result may be null, which is why children receive its
    // action through ?.
    val onTapAction =
            if (playbackState == VideoPlaybackState.PLAYING) {
                resolvedComponent.onPlayingTap
            } else {
                resolvedComponent.onPausedTap
            }
    // The spinner replaces this button only while the action it started is still running
    LaunchedEffect(isFeaturedSku) {
        // Example: a tap sets passVideoButton to this component, and isFeaturedSku then changes to
        // true, so the spinner shows. A later change to false hides it and clears the record, so a
        // following true needs a new tap to bring the spinner back. The effect is keyed only on
        // isFeaturedSku, so a tap made while the flag is already true shows no spinner until the
        // flag changes.
        showSpinner.value = passVideoButton.value == component && isFeaturedSku
        if (!isFeaturedSku) {
            passVideoButton.value = null
        }
    }

    // The list overload of mergeConditionAttributes applies conditions to each child of the chosen
    // list, both before layout and before the spinner color is picked.
    val mergedComponentList =
            mergeConditionAttributes(
                    componentList,
                    sku,
                    skus,
                    variableAssignments,
                    initialState,
                    launchContext,
                    skuMenus,
                    customDataPoints,
                    optionSelectedAttributes,
            )
    val density = LocalDensity.current
    // These hold the last measured size of the Row or Column, written by onGloballyPositioned. The
    // spinner Box reuses them so the button keeps its footprint while its children are replaced.
    // Both start at 0.dp, which is what the Box gets if the spinner appears before any layout
    // pass.
    val selectedComponentWidth = remember { mutableStateOf(0.dp) }
    val selectedComponentHeight = remember { mutableStateOf(0.dp) }

    // The spinner color follows the first TextComponent among the resolved children. Its fontColor
    // is resolved again against that text's own conditions, any variable in it is substituted, and
    // the string is parsed. With no text child, the chain yields null.
    val progressColor =
            mergedComponentList
                    .filterIsInstance<TextComponent>()
                    .firstOrNull()
                    ?.let { textComponent ->
                        val fontColor =
                                (mergeConditionAttributes(
                                                textComponent,
                                                sku,
                                                skus,
                                                variableAssignments,
                                                initialState,
                                                launchContext,
                                                skuMenus,
                                                optionSelectedAttributes = optionSelectedAttributes,
                                        )
                                        as TextComponent)
                                        .fontColor
                        parseColorOrDefault(
                                fontColor?.let {
                                    resolveVariable(
                                            it,
                                            null,
                                            skus,
                                            null,
                                            initialState,
                                            launchContext,
                                            skuMenus = skuMenus,
                                            optionSelectedAttributes = optionSelectedAttributes,
                                    )
                                }
                        )
                    }
    // remember has no keys, so the color is fixed from the first composition; a later switch
    // between playing and paused children does not change it. A null or non-Color result, or
    // Color.Transparent, falls back to Color.White rather than drawing an invisible spinner.
    val progressBarColor = remember {
        mutableStateOf(
                when (progressColor) {
                    is Color ->
                            if (progressColor != Color.Transparent) {
                                progressColor
                            } else {
                                Color.White
                            }
                    else -> Color.White
                },
        )
    }
    // This offset is used only by setShadow in the chain below.
    val componentGlobalOffset =
            calculateGlobalOffset(
                    isTV,
                    component,
                    sku,
                    skus,
                    variableAssignments,
                    initialState,
                    launchContext,
                    resolvedCustomFonts,
                    skuMenus,
            )

    // The same chain serves the spinner Box and the Row or Column, so position, padding, shadow,
    // border, background, focus and click handling are the same whichever is drawn. Modifiers
    // apply in sequence, so the order listed fixes how these layers nest.
    val modifier: Modifier =
            Modifier.setMoveXAndMoveY(
                            isTV,
                            component,
                            0.dp,
                            sku,
                            skus,
                            variableAssignments,
                            initialState,
                            launchContext,
                            resolvedCustomFonts,
                            customDataPoints,
                            skuMenus
                    )
                    .setPadding(isTV, component)
                    .setShadow(resolvedComponent.dropShadow, componentGlobalOffset)
                    .setBorder(
                            isTV,
                            component,
                            sku,
                            skus,
                            variableAssignments,
                            initialState,
                            launchContext,
                            resolvedCustomFonts,
                            isFocused = isFocused.value,
                            skuMenus = skuMenus
                    )
                    .setBackground(
                            component,
                            sku,
                            skus,
                            variableAssignments,
                            initialState,
                            launchContext,
                            resolvedCustomFonts,
                            isFocused = isFocused.value,
                            skuMenus = skuMenus
                    )
                    .onFocusChanged {
                        // onFocusChanged sits ahead of clickable and focusable, the position from
                        // which Compose reports the focus of the focus targets that follow it;
                        // moving it after them would stop these updates.
                        isFocused.value = it.isFocused
                        if (isFocused.value) {
                            // The handler runs only when focus is gained, never when it is lost.
                            // It receives componentName, which is null when the caller passes
                            // none.
                            focusChangedHandler(componentName)
                        }
                    }
                    .conditional(isTV, null) { focusRequester(mainRequester) }
                    .clickable(
                            interactionSource = MutableInteractionSource(),
                            indication = ripple(bounded = false)
                    ) {
                        // The record is set before the action runs, so if the action flips
                        // isFeaturedSku, the effect above already sees this component as the
                        // source.
                        passVideoButton.value = component
                        // onTapAction is captured from the current composition; after a playback
                        // change, recomposition rebuilds this lambda with the other action.
                        invokeTapAction(actionTapHandler, onTapAction, sku, null, null)
                    }
                    .focusable(isTV)
                    .setDimensions(
                            isTV,
                            component,
                            sku,
                            skus,
                            variableAssignments,
                            initialState,
                            launchContext,
                            resolvedCustomFonts,
                            skuMenus
                    )

    // While the spinner shows, no children are composed. The Row or Column and its
    // onGloballyPositioned callback leave composition, so the stored size stays at its last
    // measured value.
    if (showSpinner.value) {
        Box(
                modifier =
                        modifier.size(
                                selectedComponentWidth.value,
                                selectedComponentHeight.value
                        ),
                contentAlignment = Alignment.Center
        ) {
            // The indicator is 24.dp on TV and 30.dp elsewhere, centered inside the box that keeps
            // the button's size.
            CircularProgressIndicator(
                    modifier = Modifier.size(if (isTV) 24.dp else 30.dp),
                    color = progressBarColor.value
            )
        }
    } else {
        // Any direction other than HORIZONTAL falls to the Column branch.
        if (resolvedComponent.direction == Orientation.HORIZONTAL) {
            // SpaceBetween pushes the first and last children to the edges, and each child is
            // rendered with fillWidth and fillHeight both true.
            Row(
                    modifier =
                            modifier
                                    .onGloballyPositioned {
                                        // The pixel size from layout is converted to Dp with the
                                        // current density; for example, 90 px at density 3.0
                                        // becomes 30.dp.
                                        selectedComponentWidth.value =
                                                with(density) { it.size.width.toDp() }
                                        selectedComponentHeight.value =
                                                with(density) { it.size.height.toDp() }
                                    },
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment =
                            ContentAlignmentMapper.toVerticalAlignment(resolvedComponent.alignment)
            ) {
                // key(sku?.skuId, false) ties each child's remembered state to the current SKU id,
                // so a different SKU composes the children afresh instead of reusing their state.
                mergedComponentList.forEach { childComponent ->
                    key(sku?.skuId, false) {
                        HorizontalChildWrapper(childComponent, mergedComponentList) {
                            // The child's onTap repeats the button's own click logic, so a tap
                            // that lands on a child also records this component and fires the same
                            // action. parentAction carries onTapAction's action, or null when
                            // there is no tap action.
                            ChildRenderer(
                                    isTV,
                                    childComponent,
                                    sku,
                                    skus,
                                    emptyList(),
                                    resolvedCustomFonts,
                                    initialState,
                                    launchContext,
                                    actionTapHandler,
                                    customDataPoints = customDataPoints,
                                    onTap = {
                                        passVideoButton.value = component
                                        invokeTapAction(actionTapHandler, onTapAction, sku, null, null)
                                    },
                                    fillWidth = true,
                                    fillHeight = true,
                                    isFocused = isFocused.value,
                                    isFeaturedSku = isFeaturedSku,
                                    localFontFamily = resolvedCustomFontsMap,
                                    componentName = componentName,
                                    focusChangedHandler = focusChangedHandler,
                                    parentAction = onTapAction?.action,
                                    selectedAttributes = optionSelectedAttributes,
                            )
                        }
                    }
                }
            }
        } else {
            // Column children are spaced by the resolved spacing converted with toSp(isTV), and
            // the alignment sets both the vertical arrangement and the horizontal alignment.
            Column(
                    modifier =
                            modifier
                                    .onGloballyPositioned {
                                        selectedComponentWidth.value =
                                                with(density) { it.size.width.toDp() }
                                        selectedComponentHeight.value =
                                                with(density) { it.size.height.toDp() }
                                    },
                    verticalArrangement =
                            Arrangement.spacedBy(
                                    resolvedComponent.spacing.toSp(isTV),
                                    ContentAlignmentMapper.toVerticalAlignment(resolvedComponent.alignment)
                            ),
                    horizontalAlignment =
                            ContentAlignmentMapper.toHorizontalAlignment(
                                    resolvedComponent.alignment,
                                    false
                            )
            ) {
                mergedComponentList.forEach { childComponent ->
                    key(sku?.skuId, false) {
                        VerticalChildWrapper(childComponent, mergedComponentList) {
                            // Unlike the Row branch, children fill the width only when the
                            // component's width is a percent string, and they are not asked to
                            // fill height.
                            ChildRenderer(
                                    isTV,
                                    childComponent,
                                    sku,
                                    skus,
                                    emptyList(),
                                    resolvedCustomFonts,
                                    initialState,
                                    launchContext,
                                    actionTapHandler,
                                    customDataPoints = customDataPoints,
                                    onTap = {
                                        passVideoButton.value = component
                                        invokeTapAction(actionTapHandler, onTapAction, sku, null, null)
                                    },
                                    fillWidth = component.width.isPercentString(),
                                    isFocused = isFocused.value,
                                    isFeaturedSku = isFeaturedSku,
                                    localFontFamily = resolvedCustomFontsMap,
                                    componentName = componentName,
                                    focusChangedHandler = focusChangedHandler,
                                    parentAction = onTapAction?.action,
                                    selectedAttributes = optionSelectedAttributes,
                            )
                        }
                    }
                }
            }
        }
    }
    // Keyed on Unit, this runs once per entry into composition, after that composition is applied,
    // so the requester set up in the chain is already in place when requestFocus is called.
    // isFocused is set on every platform, so a featured SKU shows focused styling even where no
    // input focus is requested.
    LaunchedEffect(Unit) {
        if (sku?.featured == true) {
            if (isTV) {
                // If focus moves, onFocusChanged above reports it, and focusChangedHandler
                // receives componentName.
                mainRequester.requestFocus()
            }
            isFocused.value = true
        }
    }
}

/**
 * Draws the sound toggle. It follows the same flow as VideoPlayPauseButton but reads
 * playerManger.isVolumeOn and adds dropShadowPadding before the shadow.
 */
@Composable
internal fun VideoVolumeButton(
    isTV: Boolean,
    component: VolumeButtonComponent,
    playerManger: VideoPlayerManager,
    sku: NamiSKU?,
    variableAssignments: Map<String, Any?>?,
    skus: List<NamiSKU>,
    resolvedCustomFonts: Map<String, Map<String, Any>?>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    actionTapHandler: (
        action: UserAction?,
        selectedSKU: NamiSKU?,
        paywallId: String?,
        audienceId: String?,
        campaignId: String?
    ) -> Unit,
    isCollapsed: Boolean,
    isReverse: Boolean,
    isFeaturedSku: Boolean,
    resolvedCustomFontsMap: Map<String, CustomFont>?,
    componentName: String? = null,
    focusChangedHandler: (String?) -> Unit,
    customDataPoints: Map<String, Any?>?,
    skuMenus: List<SkuMenu>,
    optionSelectedAttributes: Map<String, Any?>? = null,
) {
    // This collects isVolumeOn; each new value recomposes and swaps the children and the action
    // chosen below.
    val muted by playerManger.isVolumeOn.collectAsState()
    val isFocused = remember { mutableStateOf(false) }
    val showSpinner = remember { mutableStateOf(false) }
    // It has the same role as in the play/pause button: it remembers this component after a tap so
    // the effect below can tell whether the spinner is its own.
    val passButton = remember { mutableStateOf<BasePaywallComponent?>(null) }
    val mainRequester = remember { FocusRequester() }

    // The cast to VolumeButtonComponent throws ClassCastException if the merge returns another
    // type.
    val resolvedComponent =
            mergeConditionAttributes(
                    component,
                    sku,
                    skus,
                    variableAssignments,
                    initialState,
                    launchContext,
                    skuMenus,
                    customDataPoints,
                    optionSelectedAttributes,
            ) as
                    VolumeButtonComponent
    val muteCase = muted
    // Traced from the code: when isVolumeOn is true, volumeComponents are shown and a tap runs
    // onMutedTap. When it is false, mutedComponents are shown and a tap runs onVolumeTap. Children
    // come from the unmerged component; the action comes from the resolved one.
    val componentList = if (muteCase) component.volumeComponents else component.mutedComponents
    val onTapAction = if (muteCase) resolvedComponent.onMutedTap else resolvedComponent.onVolumeTap

    // The spinner replaces this button only while the action it started is still running
    LaunchedEffect(isFeaturedSku) {
        // This is the same rule as the play/pause effect: the spinner shows only if this component
        // fired the last tap and isFeaturedSku has just changed to true. A false value clears the
        // record.
        showSpinner.value = passButton.value == component && isFeaturedSku
        if (!isFeaturedSku) passButton.value = null
    }

    // Resolves each child of the chosen list against the same inputs used for the component
    // itself.
    val mergedComponentList =
            mergeConditionAttributes(
                    componentList,
                    sku,
                    skus,
                    variableAssignments,
                    initialState,
                    launchContext,
                    skuMenus,
                    customDataPoints,
                    optionSelectedAttributes,
            )
    val density = LocalDensity.current
    // These are measured by the Row or Column below and reused for the spinner Box; they stay at
    // 0.dp until the first layout.
    val selectedComponentWidth = remember { mutableStateOf(0.dp) }
    val selectedComponentHeight = remember { mutableStateOf(0.dp) }

    // The spinner color comes from the first text child's resolved fontColor, as in the play/pause
    // button; having no text child gives null.
    val progressColor =
            mergedComponentList
                    .filterIsInstance<TextComponent>()
                    .firstOrNull()
                    ?.let { textComponent ->
                        val fontColor =
                                (mergeConditionAttributes(
                                                textComponent,
                                                sku,
                                                skus,
                                                variableAssignments,
                                                initialState,
                                                launchContext,
                                                skuMenus,
                                                optionSelectedAttributes = optionSelectedAttributes,
                                        )
                                        as TextComponent)
                                        .fontColor
                        parseColorOrDefault(
                                fontColor?.let {
                                    resolveVariable(
                                            it,
                                            null,
                                            skus,
                                            null,
                                            initialState,
                                            launchContext,
                                            skuMenus = skuMenus,
                                            optionSelectedAttributes = optionSelectedAttributes,
                                    )
                                }
                        )
                    }
    // The keyless remember computes this color once, and null, non-Color or transparent results
    // become white.
    val progressBarColor = remember {
        mutableStateOf(
                when (progressColor) {
                    is Color ->
                            if (progressColor != Color.Transparent) progressColor else Color.White
                    else -> Color.White
                },
        )
    }
    val componentGlobalOffset =
            calculateGlobalOffset(
                    isTV,
                    component,
                    sku,
                    skus,
                    variableAssignments,
                    initialState,
                    launchContext,
                    resolvedCustomFonts,
                    skuMenus,
            )

    // Here dropShadowPadding, fed the resolved dropShadow, sits between setPadding and setShadow,
    // a step the play/pause chain does not have. As there, one chain is shared by the spinner and
    // the child layout.
    val modifier: Modifier =
            Modifier.setMoveXAndMoveY(
                            isTV,
                            component,
                            0.dp,
                            sku,
                            skus,
                            variableAssignments,
                            initialState,
                            launchContext,
                            resolvedCustomFonts,
                            customDataPoints,
                            skuMenus
                    )
                    .setPadding(isTV, component)
                    .dropShadowPadding(resolvedComponent.dropShadow)
                    .setShadow(resolvedComponent.dropShadow, componentGlobalOffset)
                    .setBorder(
                            isTV,
                            component,
                            sku,
                            skus,
                            variableAssignments,
                            initialState,
                            launchContext,
                            resolvedCustomFonts,
                            isFocused = isFocused.value,
                            skuMenus = skuMenus
                    )
                    .setBackground(
                            component,
                            sku,
                            skus,
                            variableAssignments,
                            initialState,
                            launchContext,
                            resolvedCustomFonts,
                            isFocused = isFocused.value,
                            skuMenus = skuMenus
                    )
                    .onFocusChanged {
                        // This records real focus changes; focusChangedHandler is told only when
                        // focus is gained.
                        isFocused.value = it.isFocused
                        if (isFocused.value) focusChangedHandler(componentName)
                    }
                    .conditional(isTV, null) { focusRequester(mainRequester) }
                    .clickable(
                            interactionSource = MutableInteractionSource(),
                            indication = ripple(bounded = false)
                    ) {
                        // The record is set before the action runs, so a resulting isFeaturedSku
                        // change finds this component as the source.
                        passButton.value = component
                        invokeTapAction(actionTapHandler, onTapAction, sku, null, null)
                    }
                    .focusable(isTV)
                    .setDimensions(
                            isTV,
                            component,
                            sku,
                            skus,
                            variableAssignments,
                            initialState,
                            launchContext,
                            resolvedCustomFonts,
                            skuMenus
                    )

    // While the spinner is up, the children and their size callback leave composition, so the Box
    // keeps the last measured size.
    if (showSpinner.value) {
        Box(
                modifier =
                        modifier.size(
                                selectedComponentWidth.value,
                                selectedComponentHeight.value
                        ),
                contentAlignment = Alignment.Center
        ) {
            // The spinner is 24.dp on TV and 30.dp elsewhere.
            CircularProgressIndicator(
                    modifier = Modifier.size(if (isTV) 24.dp else 30.dp),
                    color = progressBarColor.value
            )
        }
    } else {
        // Non-horizontal directions use the Column layout.
        if (resolvedComponent.direction == Orientation.HORIZONTAL) {
            Row(
                    modifier =
                            modifier
                                    .onGloballyPositioned {
                                        // Pixels become Dp with the current density; for example,
                                        // 120 px at density 2.0 gives 60.dp.
                                        selectedComponentWidth.value =
                                                with(density) { it.size.width.toDp() }
                                        selectedComponentHeight.value =
                                                with(density) { it.size.height.toDp() }
                                    },
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment =
                            ContentAlignmentMapper.toVerticalAlignment(resolvedComponent.alignment)
            ) {
                // Keying on sku?.skuId resets the children's remembered state whenever the SKU
                // changes.
                mergedComponentList.forEach { childComponent ->
                    key(sku?.skuId, false) {
                        HorizontalChildWrapper(childComponent, mergedComponentList) {
                            // A tap on a child marks this button and runs the same action as a
                            // click on the button itself.
                            ChildRenderer(
                                    isTV,
                                    childComponent,
                                    sku,
                                    skus,
                                    emptyList(),
                                    resolvedCustomFonts,
                                    initialState,
                                    launchContext,
                                    actionTapHandler,
                                    customDataPoints = customDataPoints,
                                    onTap = {
                                        passButton.value = component
                                        invokeTapAction(actionTapHandler, onTapAction, sku, null, null)
                                    },
                                    fillWidth = true,
                                    fillHeight = true,
                                    isFocused = isFocused.value,
                                    isFeaturedSku = isFeaturedSku,
                                    localFontFamily = resolvedCustomFontsMap,
                                    componentName = componentName,
                                    focusChangedHandler = focusChangedHandler,
                                    parentAction = onTapAction?.action,
                                    selectedAttributes = optionSelectedAttributes,
                            )
                        }
                    }
                }
            }
        } else {
            // Spacing comes from resolvedComponent.spacing through toSp(isTV), and the alignment
            // drives both axes.
            Column(
                    modifier =
                            modifier
                                    .onGloballyPositioned {
                                        selectedComponentWidth.value =
                                                with(density) { it.size.width.toDp() }
                                        selectedComponentHeight.value =
                                                with(density) { it.size.height.toDp() }
                                    },
                    verticalArrangement =
                            Arrangement.spacedBy(
                                    resolvedComponent.spacing.toSp(isTV),
                                    ContentAlignmentMapper.toVerticalAlignment(resolvedComponent.alignment)
                            ),
                    horizontalAlignment =
                            ContentAlignmentMapper.toHorizontalAlignment(
                                    resolvedComponent.alignment,
                                    false
                            )
            ) {
                mergedComponentList.forEach { childComponent ->
                    key(sku?.skuId, false) {
                        VerticalChildWrapper(childComponent, mergedComponentList) {
                            // Children fill the width only for percent widths and never fill
                            // height, unlike the Row branch.
                            ChildRenderer(
                                    isTV,
                                    childComponent,
                                    sku,
                                    skus,
                                    emptyList(),
                                    resolvedCustomFonts,
                                    initialState,
                                    launchContext,
                                    actionTapHandler,
                                    customDataPoints = customDataPoints,
                                    onTap = {
                                        passButton.value = component
                                        invokeTapAction(actionTapHandler, onTapAction, sku, null, null)
                                    },
                                    fillWidth = component.width.isPercentString(),
                                    isFocused = isFocused.value,
                                    isFeaturedSku = isFeaturedSku,
                                    localFontFamily = resolvedCustomFontsMap,
                                    componentName = componentName,
                                    focusChangedHandler = focusChangedHandler,
                                    parentAction = onTapAction?.action,
                                    selectedAttributes = optionSelectedAttributes,
                            )
                        }
                    }
                }
            }
        }
    }
    // This runs once on entry. A featured SKU marks the button focused on every platform, and
    // input focus is requested only on TV, after composition so that mainRequester is already in
    // the chain.
    LaunchedEffect(Unit) {
        if (sku?.featured == true) {
            if (isTV) mainRequester.requestFocus()
            isFocused.value = true
        }
    }
}
