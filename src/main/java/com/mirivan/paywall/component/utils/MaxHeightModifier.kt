package com.mirivan.paywall.component.utils

import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.mirivan.paywall.component.ConditionalModifiers

/**
 * Applies a maximum height from a size value. Percent text goes through PercentMaxHeightModifier,
 * a Double is multiplied by scale, and any other type leaves the modifier unchanged.
 */
class MaxHeightModifier(
    val sizeValue: Any?,
    val scale: Float,
    val roundToDp: Boolean,
    val screenSize: Float,
) : @Composable (Modifier) -> Modifier {
    @Composable
    override operator fun invoke(modifier: Modifier): Modifier {
        // PercentMaxHeightModifier is passed only under the isPercentString condition. For a
        // Double, 0.5 with scale 800 asks toDpFromDouble for 400.
        val result = when (val sizeValue = sizeValue) {
            is String -> ConditionalModifiers.conditional(
                modifier,
                UiUtils.isPercentString(
                    sizeValue,
                ),
                null,
                { PercentMaxHeightModifier(sizeValue, screenSize)(this) },
            )
            is Double -> modifier.heightIn(
                max = UiUtils.toDpFromDouble(sizeValue * scale, roundToDp),
            )
            else -> modifier
        }
        return result
    }
}
