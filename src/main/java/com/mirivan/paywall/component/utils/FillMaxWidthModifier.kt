/*
 * Stretches a modifier to the full available width. ComposedSizeModifier applies the shared
 * stateless instance when a component has no width and may grow horizontally.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class FillMaxWidthModifier : @Composable (Modifier) -> Modifier {
    @Composable
    override operator fun invoke(modifier: Modifier): Modifier {
        val result = modifier.fillMaxWidth()
        return result
    }

    companion object {
        val instance = FillMaxWidthModifier()
    }
}
