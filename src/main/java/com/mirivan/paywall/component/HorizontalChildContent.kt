/*
 * Renders one child of a horizontal container as BoxScope content by forwarding its captured
 * paywall data to ConditionalModifiers.renderContainer. Most fields pass through unchanged, but a
 * few inputs are derived here: the card flag from the container width, the focus flag and the
 * focus group. focusState and widthDp are Compose states read during composition, so values
 * written to them elsewhere recompose this child with the new focus and size.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.BoxScope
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

/** Content passed to HorizontalChildWrapper that renders a child component. */
private class HorizontalChildContent(
    private val isFirst: Boolean,
    private val container: ContainerComponent,
    private val focusGroup: String,
    private val addPageWidthToBlock: Boolean,
    private val component: BasePaywallComponent,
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
    private val resolvedWidthIsPercent: Boolean,
    private val resolvedHeightIsFitContent: Boolean,
    private val resolvedChildrenPreserveHeight: Boolean,
    private val paywallCustomFonts: Map<String, CustomFont>,
    private val onNamiUrlChanged: ((String) -> Unit)?,
    private val videoPaywallPlayer: VideoPaywallPlayer?,
    private val attributes: Map<String, Any>,
    private val widthDp: MutableState<Dp>,
    private val focusState: MutableState<Boolean>,
) : @Composable (BoxScope) -> Unit {
    /**
     * Runs in composition each time the Box content is invoked, and every recomposition repeats
     * the whole forwarding call with the current state values.
     */
    @Composable
    override fun invoke(scope: BoxScope) {
        // isFocused is true for the first child regardless of focus events, and for any other
        // child only while focusState holds true. focusGroup takes the container's own
        // focusGroupId and falls back to the inherited group only when that id is null, so a null
        // focusGroupId with focusGroup "g" yields "g". isCardContainer is true only when
        // UiUtils.isFitContent accepts container.width.
        ConditionalModifiers.renderContainer(
            usesExplicitDimensions = addPageWidthToBlock,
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
            isCardContainer = UiUtils.isFitContent(container.width),
            paywallDismissed = paywallDismissed,
            resolvedWidthIsFitContent = resolvedWidthIsPercent,
            resolvedHeightIsFitContent = resolvedHeightIsFitContent,
            isFocused = isFirst || focusState.value,
            parentHeightDp = widthDp.value,
            isSelectableContainer = resolvedChildrenPreserveHeight,
            paywallCustomFonts = paywallCustomFonts,
            focusGroup = container.focusGroupId ?: focusGroup,
            onNamiUrlChanged = onNamiUrlChanged,
            videoPaywallPlayer = videoPaywallPlayer,
            attributes = attributes,
        )
    }
}
