/*
 * Adds a linear gradient background to a modifier chain, taking the gradient untyped and casting
 * it when applied.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.mirivan.paywall.component.utils.LinearGradientBrush

internal class GradientBackgroundModifier(
    private val gradient: Any?,
) : @Composable (Modifier) -> Modifier {
    @Composable
    override fun invoke(modifier: Modifier): Modifier {
        // Fails unless gradient is a non-null LinearGradientBrush.
        return modifier.background(gradient as LinearGradientBrush)
    }
}
