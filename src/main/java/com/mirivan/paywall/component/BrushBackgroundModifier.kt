/*
 * Adds a background painted with a brush to a modifier chain, taking the brush untyped and casting
 * it only when the modifier is applied.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush

internal class BrushBackgroundModifier(
    private val brush: Any?,
) : @Composable (Modifier) -> Modifier {
    @Composable
    override fun invoke(modifier: Modifier): Modifier {
        // Fails unless brush is a non-null Brush.
        return modifier.background(brush as Brush)
    }
}
