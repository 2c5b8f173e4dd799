package com.mirivan.paywall.component.utils

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.component.custom.evaluateAssertion
import com.mirivan.api.model.component.custom.evaluateAssertions
import com.mirivan.api.model.component.custom.expandTemplate
import com.mirivan.api.model.component.custom.resolveTemplateValue
import com.mirivan.api.model.component.custom.PaywallAction
import com.mirivan.api.model.component.custom.UserAction
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.model.PaywallLaunchContext

/**
 * Helpers of the component renderer: conditional attributes, a component's modifier (margin,
 * size, fill, border, corners, padding) and its tap actions.
 */
internal object UiUtils {

    /**
     * The component with the attributes of each of its conditions that holds written over it (a
     * copy; the template's component stays as it is). A condition holds when all of its
     * assertions hold, or any of its orAssertions.
     */
    fun mergeConditionAttributes(
        component: BasePaywallComponent,
        sku: NamiSKU?,
        launchContext: PaywallLaunchContext?,
        initialState: InitialState?,
        skuMenus: List<SkuMenu>,
        customData: Map<String, Any?>?,
        skus: List<NamiSKU>,
        extraFlags: Map<String, Any?>? = null
    ): BasePaywallComponent {
        var merged = component
        component.conditionAttributes?.forEach { condition ->
            val attributes = condition.attributes ?: return@forEach
            val holds = (condition.assertions != null &&
                evaluateAssertions(condition.assertions, sku, skus, customData, initialState, launchContext, skuMenus, null, extraFlags)) ||
                condition.orAssertion.orEmpty().any {
                    it.evaluateAssertion(sku, skus, customData, initialState, launchContext, skuMenus, null, extraFlags)
                }
            if (holds) merged = merged.overwrite(attributes)
        }
        return merged
    }

    /** The components with their conditions applied, less those that end up hidden. */
    fun resolveConditionalComponents(
        components: List<BasePaywallComponent>,
        skus: List<NamiSKU>,
        initialState: InitialState?,
        launchContext: PaywallLaunchContext?,
        skuMenus: List<SkuMenu>,
        sku: NamiSKU? = null
    ): List<BasePaywallComponent> = components
        .map { mergeConditionAttributes(it, sku, launchContext, initialState, skuMenus, null, skus) }
        .filter { it.hidden != true }

    /** A header or footer child: one that grows takes the row's free width. */
    @Composable
    fun wrapHorizontalChild(
        scope: RowScope,
        component: BasePaywallComponent,
        components: List<BasePaywallComponent>,
        content: @Composable BoxScope.() -> Unit
    ) {
        val modifier = with(scope) { if (component.grow == true) Modifier.weight(1f) else Modifier }
        Box(modifier, content = content)
    }

    /** Sends the tap's action (onTap, else actionTap with no parameters) to the action handler. */
    fun invokeAction(
        onUserAction: (UserAction, NamiSKU?, String?, String?, String?) -> Unit,
        onTap: UserAction?,
        actionTap: PaywallAction? = null,
        sku: NamiSKU?,
        viewId: String? = null,
        label: String? = null,
        value: String? = null
    ) {
        val action = onTap ?: actionTap?.let { UserAction(it, null) } ?: return
        onUserAction(action, sku, viewId, label, value)
    }

    /** Whether a size is a percentage, such as "50%". */
    @JvmStatic
    fun isPercentString(value: Any): Boolean = value is String && value.trim().matches(Regex("\\d+(\\.\\d+)?%"))

    /** A number of dp, or a number given as text; anything else (a percentage, "fitContent") is null. */
    fun toDpFromDouble(value: Any?, isLarge: Boolean = false): Dp? = when (value) {
        is Number -> value.toDouble().dp
        is String -> value.trim().toDoubleOrNull()?.dp
        else -> null
    }

    /** A number that may be given as a smart-text template. */
    fun resolveDoubleValue(
        value: Any?,
        sku: NamiSKU?,
        skus: List<NamiSKU>,
        customData: Map<String, Any?>?,
        initialState: InitialState?,
        launchContext: PaywallLaunchContext?,
        componentStates: Map<String, Map<String, Any?>>?,
        customFonts: Map<String, Any?>?,
        skuMenus: List<SkuMenu>
    ): Double? = when (value) {
        is Number -> value.toDouble()
        is String -> value.resolveTemplateValue(sku, skus, customData, initialState, launchContext, componentStates, skuMenus = skuMenus)
            ?.toString()?.toDoubleOrNull()
        else -> null
    }

    /** The component's padding, inside its fill and border. */
    fun setPadding(modifier: Modifier, focused: Boolean, component: BasePaywallComponent): Modifier = modifier.padding(
        start = toDpFromDouble(component.leftPadding) ?: 0.dp,
        top = toDpFromDouble(component.topPadding) ?: 0.dp,
        end = toDpFromDouble(component.rightPadding) ?: 0.dp,
        bottom = toDpFromDouble(component.bottomPadding) ?: 0.dp
    )

    /**
     * The component's margin, move, size, corners, fill (a colour or gradient, which may be smart
     * text), border and padding, in that order.
     */
    fun applyComponentModifier(
        modifier: Modifier,
        focused: Boolean,
        component: BasePaywallComponent,
        sku: NamiSKU?,
        skus: List<NamiSKU>,
        customData: Map<String, Any?>?,
        initialState: InitialState?,
        launchContext: PaywallLaunchContext?,
        componentStates: Map<String, Map<String, Any?>>?,
        skuMenus: List<SkuMenu>
    ): Modifier {
        fun colour(value: String?) = value?.expandTemplate(sku, skus, customData, initialState, launchContext, componentStates, skuMenus = skuMenus)
            ?.let(::parseBackground)
        var result = modifier
            .padding(
                start = toDpFromDouble(component.leftMargin) ?: 0.dp,
                top = toDpFromDouble(component.topMargin) ?: 0.dp,
                end = toDpFromDouble(component.rightMargin) ?: 0.dp,
                bottom = toDpFromDouble(component.bottomMargin) ?: 0.dp
            )
            .offset(toDpFromDouble(component.moveX) ?: 0.dp, toDpFromDouble(component.moveY) ?: 0.dp)
        result = when (val width = component.width) {
            is String -> if (isPercentString(width)) result.fillMaxWidth(width.trim().removeSuffix("%").toFloat() / 100) else result
            else -> toDpFromDouble(width)?.let { result.width(it) } ?: result
        }
        result = when (val height = component.height) {
            is String -> if (isPercentString(height)) result.fillMaxHeight(height.trim().removeSuffix("%").toFloat() / 100) else result
            else -> toDpFromDouble(height)?.let { result.height(it) } ?: result
        }
        val shape = RoundedCornerShape(toDpFromDouble(component.borderRadius) ?: 0.dp)
        result = result.clip(shape)
        result = when (val fill = colour(component.fillColor)) {
            is Color -> result.background(fill, shape)
            is Brush -> result.background(fill, shape)
            else -> result
        }
        val borderWidth = toDpFromDouble(component.borderWidth)
        val borderColour = colour(component.borderColor)
        if (borderWidth != null && borderColour is Color) result = result.border(borderWidth, borderColour, shape)
        return setPadding(result, focused, component)
    }
}
