/*
 * Sets a minimum height at a percentage of screenSize that is written as text. Example: "10%" with
 * screenSize 640 gives 640 × 10 / 100 = 64 dp as the minimum.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A non-String value fails the cast, and text that does not parse as a number throws.
 */
class PercentMinHeightModifier(
    val sizeText: Any,
    val screenSize: Float,
) : @Composable (Modifier) -> Modifier {
    @Composable
    override operator fun invoke(modifier: Modifier): Modifier {
        // The percent text ends with '%', which is dropped before parsing.
        val result = modifier.heightIn(min = (screenSize * ((sizeText as String).dropLast(1).toFloat() / 100.0f)).dp)
        return result
    }
}
