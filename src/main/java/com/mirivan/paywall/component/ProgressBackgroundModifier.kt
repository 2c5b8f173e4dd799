/*
 * Modifier transform that gives the loading view its background. The colour comes from the initial
 * state's loadingBackgroundColor, after variables are resolved against the SKUs, items and launch
 * context and the result is parsed.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.background
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.mirivan.api.model.component.custom.resolveVariable
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.component.utils.parseBackground
import com.mirivan.paywall.component.utils.LinearGradientBrush

internal class ProgressBackgroundModifier(
    private val `$initialState`: InitialState?,
    private val `$skus`: List<NamiSKU>,
    private val `$activity`: ComponentPaywallBaseActivity,
    private val `$items`: List<SkuMenu>
) : Function3<Modifier, Composer, Int, Modifier> {
     override fun invoke(modifier: Modifier, composer: Composer, changed: Int): Modifier {
         // The group is opened here and closed just before returning, so the composer's group
         // stack stays balanced.
         composer.startReplaceableGroup(228354796)
         // If the initial state is null or has no loading colour, value stays null, and
         // parseBackground then receives a null string.
         val value = this@ProgressBackgroundModifier.`$initialState`?.loadingBackgroundColor?.let {
             it.resolveVariable(
                 null, `$skus`, null,
                 `$initialState`, `$activity`.launchContext, null, null, `$items`, null
             )
         }
         // A parsed Color becomes a solid background, and any Brush, including a linear gradient,
         // is applied as a brush. Anything else, such as an unparseable or missing value, falls
         // back to black.
         val result = when (val background = parseBackground(value?.toString())) {
             is Color -> modifier.background(background)
             is LinearGradientBrush, is Brush -> modifier.background(background as Brush)
             else -> modifier.background(Color.Black)
         }
         composer.endReplaceableGroup()
         return result
     }
}
