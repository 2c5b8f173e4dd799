/*
 * Stretches a modifier to the full available height. HeightModifier uses the shared stateless
 * instance whenever its height value is percent text.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class FillMaxHeightModifier : @Composable (Modifier) -> Modifier {
    @Composable
    override operator fun invoke(modifier: Modifier): Modifier {
        val result = modifier.fillMaxHeight()
        return result
    }

    companion object {
        val instance = FillMaxHeightModifier()
    }
}
