/*
 * Renders one child of a container inside a box scope and forwards everything to
 * ConditionalModifiers.renderComponent. It resolves the current horizontal spacing from mutable
 * state, decides whether the child is shown expanded, and picks a focus group. It also checks
 * whether the container's width fits its content, then passes these values on with the captured
 * SKUs, states and callbacks. Reading expandedState.value during composition ties recomposition to
 * that state.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import com.mirivan.api.model.CustomFont
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.component.ContainerComponent
import com.mirivan.api.model.component.custom.UserAction
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.PaywallPurchase
import com.mirivan.paywall.component.PaywallViewModel
import com.mirivan.paywall.component.utils.UiUtils
import com.mirivan.paywall.model.PaywallLaunchContext
import kotlin.Unit

internal class HorizontalChildWrapperContent(
    val forceVisible: Boolean,
    val container: ContainerComponent,
    val defaultFocusGroupId: String,
    val lazyItemScope: LazyItemScope,
    val showProgress: Boolean,
    val component: BasePaywallComponent,
    val selectedSku: NamiSKU?,
    val skus: List<NamiSKU>,
    val purchases: List<PaywallPurchase>,
    val componentStates: Map<String, Map<String, Any?>>,
    val initialState: InitialState?,
    val launchContext: PaywallLaunchContext?,
    val onUserAction: (UserAction, NamiSKU?, String?, String, String?) -> Unit,
    val userData: Map<String, Any?>,
    val variables: Map<String, Any?>,
    val onClose: () -> Unit,
    val hasIntro: Boolean,
    val hasTrial: Boolean,
    val isInteractive: Boolean,
    val customFonts: Map<String, CustomFont>,
    val onLinkClick: ((String) -> Unit)?,
    val viewModel: PaywallViewModel,
    val extras: Map<String, Any?>?,
    val changedFlags1: Int,
    val changedFlags2: Int,
    val changedFlags3: Int,
    val horizontalSpacing: MutableState<Dp>,
    val expandedState: MutableState<Boolean>
) : Function3<BoxScope, Composer, Int, Unit> {
    override fun invoke(
        p1: BoxScope,
        p2: Composer,
        p3: Int
    ) {
        val spacing = ConditionalModifiers.resolveHorizontalSpacing(horizontalSpacing)
        // forceVisible overrides the expanded state. For example, forceVisible = false with
        // expandedState = false gives false, and forceVisible = true always gives true. The result
        // is passed on as shouldExpandOnReview.
        val visible = if (forceVisible) true else expandedState.value
        // The container's own focusGroupId is used when set, and defaultFocusGroupId only when it
        // is null.
        val groupId = container.focusGroupId ?: defaultFocusGroupId
        // A fit-content container width makes the child render as a lazy wrapper through
        // isLazyWrapper.
        val isGroupFitContent =
            UiUtils.isWidthFitContent(container.width)
        // Note the renamed mappings: hasIntro is passed as disabled and hasTrial as isTrialToPaid.
        // The child is rendered against the captured lazyItemScope, not the box scope it is
        // invoked with.
        ConditionalModifiers.renderComponent(
            fittedChildScope = lazyItemScope,
            showProgress = showProgress,
            component = component,
            selectedSku = selectedSku,
            skus = skus,
            purchases = purchases,
            componentStates = componentStates,
            initialState = initialState,
            launchContext = launchContext,
            onUserAction = onUserAction,
            userData = userData,
            variables = variables,
            isLazyWrapper = isGroupFitContent,
            onClose = onClose,
            disabled = hasIntro,
            isTrialToPaid = hasTrial,
            shouldExpandOnReview = visible,
            horizontalSpacing = spacing,
            isInteractive = isInteractive,
            customFonts = customFonts,
            focusGroupId = groupId,
            onLinkClick = onLinkClick,
            viewModel = viewModel,
            extras = extras
        )
    }
}
