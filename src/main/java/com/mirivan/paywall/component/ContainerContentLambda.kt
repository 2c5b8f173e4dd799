/*
 * Renders one container child inside a lazy list item as a @Composable () -> Unit, forwarding its
 * captured arguments to ConditionalModifiers.renderContainer. Before the call it works out whether
 * a text child sizes to its content, and it derives several flags from the container and from the
 * focus and width states. focusState and widthState are read during composition, so a write to
 * either of them elsewhere recomposes this content with new focused and maxWidth values.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import com.mirivan.api.model.CustomFont
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.component.ContainerComponent
import com.mirivan.api.model.component.TextComponent
import com.mirivan.api.model.component.custom.UserAction
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.VideoPaywallPlayer
import com.mirivan.paywall.component.utils.UiUtils
import com.mirivan.paywall.model.PaywallLaunchContext

internal class ContainerContentLambda(
    val lazyItemScope: LazyItemScope,
    val widthState: MutableState<Dp>,
    val focusState: MutableState<Boolean>,
    val component: BasePaywallComponent,
    val containerComponent: ContainerComponent,
    val initialState: InitialState,
    val selectedSku: NamiSKU?,
    val renderContext: VideoPaywallPlayer?,
    val launchContext: PaywallLaunchContext?,
    val defaultFocusGroupId: String,
    val skus: List<NamiSKU>,
    val productGroups: List<SkuMenu>,
    val nestedAttributes: Map<String, Map<String, Any?>>,
    val attributes: Map<String, Any?>,
    val defaultAttributes: Map<String, Any?>,
    val customFonts: Map<String, CustomFont>,
    val extraAttributes: Map<String, Any?>,
    val onDismiss: () -> Unit,
    val onTextChanged: (String) -> Unit,
    val onUserAction: (UserAction, NamiSKU?, String, String?, String?) -> Unit,
    val forceFitHeight: Boolean,
    val forceFocused: Boolean,
    val selectable: Boolean,
    val showBorder: Boolean,
    val showShadow: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A text component sized to fit its content, directly or through a condition attribute
        val fitContentWidth = component is TextComponent && !UiUtils.isFixedSize(component.width) &&
            if (component.width is String) {
                component.width == "fitContent"
            } else {
                // Reached only when the width is not a String and UiUtils.isFixedSize rejected it.
                // The result is true if any condition's attributes map width to "fitContent", and
                // false when conditionAttributes is null or empty. For example, a single condition
                // whose attributes hold width = "fitContent" yields true.
                component.conditionAttributes?.any { condition ->
                    val conditionAttributes = condition.attributes
                    conditionAttributes != null && conditionAttributes.containsKey("width") &&
                        conditionAttributes["width"] == "fitContent"
                } ?: false
            }
        val nestedAttrs = nestedAttributes
        // transient is the inverse of fitContentWidth. fitHeight holds when the container height
        // is "fitContent" or forceFitHeight is set. focused is true whenever forceFocused is set
        // and otherwise follows focusState. A non-null focusGroupId on the container wins over
        // defaultFocusGroupId.
        ConditionalModifiers.renderContainer(
            scope = lazyItemScope,
            selectable = selectable,
            component = component,
            selectedSku = selectedSku,
            skus = skus,
            productGroups = productGroups,
            nestedAttributes = nestedAttrs,
            initialState = initialState,
            launchContext = launchContext,
            onUserAction = onUserAction,
            attributes = attributes,
            defaultAttributes = defaultAttributes,
            load = false,
            queueTrigger = false,
            whenipsum = 0L,
            onDismiss = onDismiss,
            transient = !fitContentWidth,
            showBorder = showBorder,
            debug = false,
            fitHeight = containerComponent.height == "fitContent" || forceFitHeight,
            focused = if (forceFocused) true else focusState.value,
            maxWidth = ConditionalModifiers.currentWidth(widthState),
            showShadow = showShadow,
            customFonts = customFonts,
            defaultFocusGroupId = containerComponent.focusGroupId ?: defaultFocusGroupId,
            onTextChanged = onTextChanged,
            targetFocusGroupId = null,
            renderContext = renderContext,
            selectedTabId = null,
            stateAttributes = extraAttributes,
        )
    }
}
