/*
 * Adds a solid colour background to a modifier chain, taking the colour untyped and casting it
 * only when the modifier is applied.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

internal class ColorBackgroundModifier(
    private val color: Any?,
) : @Composable (Modifier) -> Modifier {
    @Composable
    override fun invoke(modifier: Modifier): Modifier {
        // Fails unless color is a non-null Color.
        return modifier.background(color as Color)
    }
}
