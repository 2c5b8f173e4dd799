/*
 * Stretches a modifier to the full available height. ComposedSizeModifier uses the shared
 * stateless instance when a component may grow and has no height.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class FillMaxHeightIfGrowModifier : @Composable (Modifier) -> Modifier {
    @Composable
    override operator fun invoke(modifier: Modifier): Modifier {
        val result = modifier.fillMaxHeight()
        return result
    }

    companion object {
        val instance = FillMaxHeightIfGrowModifier()
    }
}
