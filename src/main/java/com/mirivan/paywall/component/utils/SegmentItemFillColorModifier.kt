/*
 * Paints a segment item's background from its fill color. It uses the active fill when the item is
 * selected and the plain fill otherwise, after expanding templates against the variable context.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.mirivan.api.model.component.SegmentPickerItemComponent
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.model.PaywallLaunchContext
import com.mirivan.api.model.component.custom.expandTemplate

class SegmentItemFillColorModifier(
    private val component: SegmentPickerItemComponent,
    private val selected: Boolean,
    private val sku: NamiSKU?,
    private val skus: List<NamiSKU>,
    private val variables: Map<String, Any?>?,
    private val initialState: InitialState?,
    private val launchContext: PaywallLaunchContext?,
    private val nestedVariables: Map<String, Map<String, Any?>>?,
    private val extraVariables: Map<String, Any?>?,
    private val items: List<SkuMenu>,
) {

    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        val unselectedDecoratedBackgroundColor = component.fillColor
        // The choice follows selected, whereas the border modifier switches its values on active.
        val backgroundPaint = if (selected) component.activeFillColor else unselectedDecoratedBackgroundColor
        // If the paint is null, the safe call skips expandTemplate and passes null straight to
        // parseBackground.
        val background = CssColorParser.parseBackground(backgroundPaint?.expandTemplate(
            sku,
            skus,
            variables,
            initialState,
            launchContext,
            nestedVariables,
            extraVariables,
            items,
        ))

        // Color and Brush need separate branches because background has a separate overload for
        // each. Any other parse result gives a transparent background rather than no background
        // modifier.
        return when (background) {
            is Color -> modifier.background(background)
            is Brush -> modifier.background(background)
            else -> modifier.background(Color.Transparent)
        }

    }

}
