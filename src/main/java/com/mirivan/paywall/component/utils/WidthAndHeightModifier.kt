package com.mirivan.paywall.component.utils

import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.mirivan.paywall.component.conditional

/**
 * Applies only a minimum width; no height is set.
 */
class WidthAndHeightModifier(
    private val size: Any?,
    private val scale: Float,
    private val roundToDp: Boolean,
    private val screenWidth: Float
) {
    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        // A percent String is measured against screenWidth, not scale. A Double is multiplied
        // by scale, so 0.5 with 400 gives 200. Other types leave the modifier
        // unchanged.
        return when (size) {
            is String -> modifier.conditional(
                condition =  isPercentString(size),
                ifFalse =  null,
                ifTrue = {
                    WidthFractionModifier(
                        percentValue = size,
                        containerSize = screenWidth,
                    ).invoke(this)
                }
            )
            is Double -> modifier.widthIn(min = (size * scale).toDpFromDouble(roundToDp))
            else -> modifier
        }
    }
}
