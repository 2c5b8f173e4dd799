/*
 * Turns a component's height value into a height modifier. A Double becomes a fixed height of the
 * value times scale, percent text is matched with a fill-height step, and the text fitContent can
 * wrap the content height. Any other value, null included, returns the modifier unchanged.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.paywall.component.ConditionalModifiers

/**
 * widthValue is only type-checked here. The fitContent branch needs it to be a Double.
 */
class HeightModifier(
    val sizeValue: Any?,
    val allowFit: Boolean,
    val widthValue: Any?,
    val scale: Float,
    val roundToDp: Boolean,
    val fillEnabled: Boolean,
    val component: BasePaywallComponent,
) : @Composable (Modifier) -> Modifier {
    @Composable
    override operator fun invoke(modifier: Modifier): Modifier {
        // Example: 40.0 with scale 1.5 asks toDpFromDouble for 60.0, with roundToDp passed along.
        val result = when (val sizeValue = sizeValue) {
            is String -> {
                // The result of this call is chained into the returned modifier.
                val filled = ConditionalModifiers.conditional(
                    modifier,
                    UiUtils.isPercentString(sizeValue),
                    null,
                    { FillMaxHeightModifier.instance(this) },
                )

                // fitContent also requires allowFit. fillEnabled, roundToDp and component pass on
                // to WrapContentHeightModifier, which receives roundToDp as its wrapEnabled.
                ConditionalModifiers.conditional(
                    filled,
                    sizeValue == "fitContent" && allowFit && widthValue is Double,
                    null,
                    { WrapContentHeightModifier(
                        fillEnabled,
                        roundToDp,
                        component,
                    )(this) },
                )
            }
            is Double -> modifier.height(UiUtils.toDpFromDouble(sizeValue * scale, roundToDp))
            else -> modifier
        }
        return result
    }
}
