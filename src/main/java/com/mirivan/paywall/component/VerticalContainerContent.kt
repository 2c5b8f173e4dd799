/*
 * Renders a child component inside a vertical paywall container by passing its captured data to
 * ConditionalModifiers.renderContainer. Before that call it derives the height-fit flag from the
 * container height, a forced flag and the children, and it gets block-or-button status from
 * UiUtils. focusState and heightDp are Compose states read during composition, so changes written
 * to them elsewhere recompose this content and feed the new focus and height into the render.
 */
package com.mirivan.paywall.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import com.mirivan.api.model.CustomFont
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.component.ContainerComponent
import com.mirivan.api.model.component.custom.UserAction
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.VideoPaywallPlayer
import com.mirivan.paywall.component.utils.UiUtils
import com.mirivan.paywall.model.PaywallLaunchContext

/** Composable content that renders a child component inside a paywall container. */
private class VerticalContainerContent(
    private val component: BasePaywallComponent,
    private val container: ContainerComponent,
    private val resolvedPageWidthIsFitContent: Boolean,
    private val resolvedChildren: List<BasePaywallComponent>,
    private val isFocused: Boolean,
    private val focusGroup: String,
    private val explicitDimensions: Boolean,
    private val selectedSku: NamiSKU?,
    private val skuList: List<NamiSKU>,
    private val skuMenuList: List<SkuMenu>,
    private val customStylesWithData: Map<String, Map<String, Any>>,
    private val initialState: InitialState?,
    private val launchContext: PaywallLaunchContext,
    private val onUserAction: (
        UserAction,
        selectedSKU: NamiSKU?,
        legalCopyIdentifier: String?,
        String?,
        triggerId: String?,
    ) -> Unit,
    private val paywallVariables: Map<String, Any>,
    private val paywallDefaults: Map<String, Any>,
    private val paywallDismissed: () -> Unit,
    private val hasEqualChildren: Boolean,
    private val isSelectable: Boolean,
    private val paywallCustomFonts: Map<String, CustomFont>,
    private val onNamiUrlChanged: ((String) -> Unit)?,
    private val videoPaywallPlayer: VideoPaywallPlayer?,
    private val attributes: Map<String, Any>,
    private val heightDp: MutableState<Dp>,
    private val focusState: MutableState<Boolean>,
) : @Composable () -> Unit {
    /**
     * Recomputes heightIsFitContent on every composition from the captured container, forced flag
     * and children, before forwarding anything.
     */
    @Composable
    override fun invoke() {
        // Height fits content when the container asks for it, when forced, or when every child fits its content.
        val heightIsFitContent = container.height == "fitContent" ||
            resolvedPageWidthIsFitContent ||
            resolvedChildren.all { UiUtils.isFitContent(it.height) }
        // resolvedChildren.all returns true for an empty list, so a container with no children
        // passes heightIsFitContent = true even when its own height is fixed. With height "100%",
        // the forced flag false and one child failing isFitContent, it passes false. isFocused is
        // true when the caller marked this content focused, or while focusState holds true.
        // focusGroup uses the container's focusGroupId when that is non-null, and otherwise the
        // inherited focusGroup. isBlockOrButton comes from UiUtils.isBlockOrButton with its second
        // argument fixed to true.
        ConditionalModifiers.renderContainer(
            usesExplicitDimensions = explicitDimensions,
            parentComponent = component,
            selectedSku = selectedSku,
            namiSkuList = skuList,
            skuMenuList = skuMenuList,
            customStylesWithData = customStylesWithData,
            initialState = initialState,
            launchContext = launchContext,
            onUserAction = onUserAction,
            paywallVariables = paywallVariables,
            paywallDefaults = paywallDefaults,
            paywallDismissed = paywallDismissed,
            isBlockOrButton = UiUtils.isBlockOrButton(component, true),
            hasEqualChildren = hasEqualChildren,
            resolvedHeightIsFitContent = heightIsFitContent,
            isFocused = isFocused || focusState.value,
            parentHeightDp = heightDp.value,
            isSelectableContainer = isSelectable,
            paywallCustomFonts = paywallCustomFonts,
            focusGroup = container.focusGroupId ?: focusGroup,
            onNamiUrlChanged = onNamiUrlChanged,
            videoPaywallPlayer = videoPaywallPlayer,
            attributes = attributes,
        )
    }
}
