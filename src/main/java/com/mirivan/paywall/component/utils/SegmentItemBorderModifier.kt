/*
 * Builds the border and clipping for one segment picker item. It first resolves the inactive
 * radius, width and color, then overwrites all three with the active values when active is set. It
 * hands the width and paint to SegmentItemBorderDrawer through Ref boxes. Every templated value is
 * resolved against the same sku, variable and menu context. One final shape is used for both the
 * border and the clip, so the two always match.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.mirivan.api.model.component.SegmentPickerItemComponent
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.model.PaywallLaunchContext
import com.mirivan.api.model.component.custom.expandTemplate
import com.mirivan.paywall.component.conditional
import kotlin.jvm.internal.Ref

/**
 * The constructor's modifier is not the one passed to invoke. It is used only as the drawer's
 * fallback when the paint is neither Color nor Brush.
 */
class SegmentItemBorderModifier(
    private val modifier: Modifier,
    private val component: SegmentPickerItemComponent,
    private val initialState: InitialState?,
    private val sku: NamiSKU?,
    private val launchContext: PaywallLaunchContext?,
    private val skus: List<NamiSKU>,
    private val items: List<SkuMenu>,
    private val variables: Map<String, Any?>?,
    private val nestedVariables: Map<String, Map<String, Any?>>?,
    private val extraVariables: Map<String, Any?>?,
    private val selected: Boolean,
    private val active: Boolean,
) {

    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        // The inactive values are always computed as defaults. toDpFromDouble receives selected
        // here, while the replacement branch below is gated by active.
        var activeBorderRadius = component.inactiveBorderRadius.let { value ->
            resolveDoubleValue(
                value,
                sku,
                skus,
                variables,
                initialState,
                launchContext,
                nestedVariables,
                extraVariables,
                items,
            )
        }.toDpFromDouble(selected)

        // The width is boxed so the drawer reads the final value after the active branch may have
        // replaced it.
        val borderWidth = Ref.FloatRef()

        borderWidth.element = component.inactiveBorderWidth.let { value ->
            resolveDoubleValue(
                value,
                sku,
                skus,
                variables,
                initialState,
                launchContext,
                nestedVariables,
                extraVariables,
                items,
            )
        }.toDpFromDouble(selected).value

        val borderPaint = Ref.ObjectRef<Any?>()
        // Because of the safe call, a null inactive color skips template expansion and passes null
        // to parseBackground.
        borderPaint.element = CssColorParser.parseBackground(component.inactiveBorderColor?.expandTemplate(
            sku,
            skus,
            variables,
            initialState,
            launchContext,
            nestedVariables,
            extraVariables,
            items,
        ))
        // Example: an inactive width of 1 and an active width of 2, with active true, leave 2 in
        // the box and the active color as the paint.
        if (active) {
            activeBorderRadius = component.activeBorderRadius.let { value ->
                resolveDoubleValue(
                    value,
                    sku,
                    skus,
                    variables,
                    initialState,
                    launchContext,
                    nestedVariables,
                    extraVariables,
                    items,
                )
            }.toDpFromDouble(selected)

            borderWidth.element = component.activeBorderWidth.let { value ->
                resolveDoubleValue(
                    value,
                    sku,
                    skus,
                    variables,
                    initialState,
                    launchContext,
                    nestedVariables,
                    extraVariables,
                    items,
                )
            }.toDpFromDouble(selected).value

            borderPaint.element = CssColorParser.parseBackground(component.activeBorderColor.expandTemplate(
                sku,
                skus,
                variables,
                initialState,
                launchContext,
                nestedVariables,
                extraVariables,
                items,
            ))
        }

        // The corner set comes from activeRoundBorders in both states; only the radius differs
        // between inactive and active.
        val roundedCornerShape: RoundedCornerShape = component.activeRoundBorders.toRoundedCornerShape(activeBorderRadius)

        // No border is drawn when the width is zero or negative.
        val borderModifier = modifier.conditional(
            condition = borderWidth.element.dp > 0.0.dp,
            ifFalse = null,
            ifTrue = {
                SegmentItemBorderDrawer(
                    shape = roundedCornerShape,
                    borderPaint = borderPaint,
                    borderWidth = borderWidth,
                    fallbackModifier = this@SegmentItemBorderModifier.modifier,
                ).invoke(this)
            }
        )

        // The clip comes after the border, so later modifiers and the content are cut to the same
        // rounded shape.
        return borderModifier.clip(roundedCornerShape)
    }
}
