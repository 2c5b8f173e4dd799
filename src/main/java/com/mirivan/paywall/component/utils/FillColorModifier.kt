/*
 * Paints a component's background from a fill color string. The string is first resolved against
 * the SKU, variable, state and launch context, then parsed into a Color or Brush and drawn within
 * shape. A null fill or an unparsed result gives a transparent background.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

import com.mirivan.api.model.component.custom.resolveVariable
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.model.PaywallLaunchContext

internal class FillColorModifier(
    private val fillColor: String?,
    private val sku: NamiSKU?,
    private val skuList: List<NamiSKU>,
    private val variables: Map<String, Any?>?,
    private val initialState: InitialState?,
    private val launchContext: PaywallLaunchContext?,
    private val nestedVariables: Map<String, Map<String, Any?>>?,
    private val extras: Map<String, Any?>?,
    private val items: List<SkuMenu>,
    private val userVariables: Map<String, Any?>?,
    private val shape: RoundedCornerShape
) {
    operator fun invoke(modifier: Modifier): Modifier {
        // A null fillColor skips resolution and leaves resolvedFillColor null, which ends in the
        // transparent branch below.
        val resolvedFillColor = fillColor?.resolveVariable(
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
        //handle colors and linear gradient and background
        return when (val fillBrush = CssColorParser.parseBackground(resolvedFillColor)) {
            is Color ->
                modifier.background(fillBrush, shape)
            is Brush, is LinearGradientBrush -> {
                // Gradients are drawn through the same shaped background call as solid colors.
                modifier.background(fillBrush as Brush, shape = shape)
            }
            else -> {
                // This branch does not use shape, so the transparent background keeps the default
                // rectangle.
                modifier.background(Color.Transparent)
            }
        }
    }
}
