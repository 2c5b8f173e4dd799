/*
 * Adds a component's border and clip. Radius, width and color strings are resolved against the SKU
 * and variable context into Dp values and a parsed color. When focused, and both a focused width
 * and a focused color exist, the focused values replace all three. The final radius and
 * roundBorders define a shape. ConditionalBorderModifier draws the border only for a positive
 * width, and the chain is clipped to that shape either way.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.component.custom.resolveVariable
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.component.conditional
import com.mirivan.paywall.model.PaywallLaunchContext

/**
 * The constructor's modifier is only used as the fallback handed to ConditionalBorderModifier, for
 * a color that is neither Color nor Brush. invoke's parameter is the chain being extended.
 */
internal class SetBorderModifier(
    private val component: BasePaywallComponent,
    private val sku: NamiSKU?,
    private val skuList: List<NamiSKU>,
    private val variables: Map<String, Any?>?,
    private val initialState: InitialState?,
    private val launchContext: PaywallLaunchContext?,
    private val nestedVariables: Map<String, Map<String, Any?>>?,
    private val extras: Map<String, Any?>?,
    private val items: List<SkuMenu>,
    private val userVariables: Map<String, Any?>?,
    private val rounded: Boolean,
    private val focused: Boolean,
    private val modifier: Modifier
) {

    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        // These are vars because the focused branch below overwrites radius, width and color.
        var borderRadius = component.borderRadius

        var borderRadiusRef =
            borderRadius.resolveDoubleValue(
                sku,
                skuList,
                variables,
                initialState,
                launchContext,
                nestedVariables,
                extras,
                items,
                userVariables
            )
                .toDpFromDouble(rounded)

        var borderWidth = component.borderWidth

        var dpWidth =
            borderWidth
                .resolveDoubleValue(
                    sku,
                    skuList,
                    variables,
                    initialState,
                    launchContext,
                    nestedVariables,
                    extras,
                    items,
                    userVariables
                )
                .toDpFromDouble(rounded)

        var borderColorString = component.borderColor
        val resolvedBorderColor =
            borderColorString?.resolveVariable(
                sku,
                skuList,
                variables,
                initialState,
                launchContext,
                nestedVariables,
                extras,
                items,
                userVariables
            )

        // colorRef may be a Color, a Brush or something else, and ConditionalBorderModifier
        // branches on which.
        var colorRef = CssColorParser.parseBackground(resolvedBorderColor)

        // The override needs both focused width and focused color. Example: focused is true and
        // focusedBorderWidth is set, but focusedBorderColor is null. Then the normal radius, width
        // and color stay, yet focused=true is still passed on, so ConditionalBorderModifier picks
        // focusedBorders edges.
        if (focused && component.focusedBorderWidth != null && component.focusedBorderColor != null) {
            // The focused radius replaces the normal one, so the shape and the edge-drawing radius
            // both follow focus.
            borderRadius = component.focusedBorderRadius
            borderRadiusRef =
                borderRadius
                    .resolveDoubleValue(
                    sku,
                        skuList,
                    variables,
                    initialState,
                    launchContext,
                    nestedVariables,
                    extras,
                    items,
                    userVariables
                )
                    .toDpFromDouble(rounded)
            borderWidth = component.focusedBorderWidth
            dpWidth =
                borderWidth
                    .resolveDoubleValue(
                        sku,
                        skuList,
                    variables,
                    initialState,
                    launchContext,
                    nestedVariables,
                    extras,
                    items,
                    userVariables
                )
                    .toDpFromDouble(rounded)
            borderColorString = component.focusedBorderColor
            // This shadows the outer resolvedBorderColor; only the new colorRef carries past the
            // block.
            val resolvedBorderColor =
                borderColorString?.resolveVariable(
                    sku,
                        skuList,
                    variables,
                    initialState,
                    launchContext,
                    nestedVariables,
                    extras,
                    items,
                    userVariables
                )
            colorRef = CssColorParser.parseBackground(resolvedBorderColor)
        }

        // The shape uses the final radius and serves both the full border and the clip.
        val shape = component.roundBorders.toRoundedCornerShape(borderRadiusRef)

        // The border is only requested when dpWidth > 0.dp. The radius passed in is resolved again
        // from borderRadius, which already holds the focused value when the override applied. The
        // clip follows the border in the chain, so it applies even when no border is drawn.
        return modifier
            .conditional(
                dpWidth > 0.dp,
                ifTrue = {
                    ConditionalBorderModifier(
                        colorRef,
                        component,
                        focused,
                        dpWidth,
                        borderRadius
                            .resolveDoubleValue(
                                sku,
                                skuList,
                                variables,
                                initialState,
                                launchContext,
                                nestedVariables,
                                extras,
                                items,
                                userVariables
                            )
                            .toDpFromDouble(
                                rounded
                            ),
                        shape,
                        this@SetBorderModifier.modifier //fallback
                    )(this)
                },
                ifFalse = null
            )
            .clip(shape)
    }
}
