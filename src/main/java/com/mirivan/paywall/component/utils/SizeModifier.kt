/*
 * Returns a composable modifier lambda that caps width from a loosely typed size value: percent
 * strings cap it to a share of maxWidth, Doubles are scaled and turned into dp, and any other
 * value leaves the modifier as is.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.mirivan.paywall.component.ConditionalModifiers

fun SizeModifier(
    sizeValue: Any?,
    scale: Float,
    coerceToMax: Boolean,
    maxWidth: Float
): @Composable Modifier.() -> Modifier = {
    when (sizeValue) {
        is String -> {
            // Only strings that UiUtils.isPercentString accepts get the percent cap; for example
            // "50%" with maxWidth 400 gives 0.5 × 400, a 200 dp cap.
            ConditionalModifiers.conditional(
                modifier = this,
                condition = UiUtils.isPercentString(sizeValue),
                ifTrue = PercentWidthModifier(sizeValue, maxWidth),
            )
        }
        is Double -> widthIn(
            max = UiUtils.toDpFromDouble(
                number = (sizeValue * scale),
                coerceMaxValue = coerceToMax
            )
        )
        else -> this
    }
}
