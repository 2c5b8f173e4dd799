/*
 * Turns a component's width value into a width modifier. A Double becomes a fixed width of the
 * value times scale, percent text goes to ImageWidthModifier, and any other value, null included,
 * returns the modifier unchanged.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.paywall.component.ConditionalModifiers

class WidthModifier(
    val sizeValue: Any?,
    val scale: Float,
    val roundToDp: Boolean,
    val component: BasePaywallComponent,
) : @Composable (Modifier) -> Modifier {
    @Composable
    override operator fun invoke(modifier: Modifier): Modifier {
        // Example: 120.0 with scale 0.5 asks toDpFromDouble for 60.0, with roundToDp deciding the
        // rounding.
        val result = when (val sizeValue = sizeValue) {
            is String -> {
                // ImageWidthModifier chooses between filling and wrapping the width from the
                // component alone. The number in the percent text is not read here.
                ConditionalModifiers.conditional(
                    modifier,
                    UiUtils.isPercentString(sizeValue),
                    null,
                    { ImageWidthModifier(
                        component,
                    )(this) },
                )
            }

            is Double -> modifier.width(UiUtils.toDpFromDouble(sizeValue * scale, roundToDp))
            else -> modifier
        }
        return result
    }
}
