package com.mirivan.paywall.component.utils

import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Sets a minimum width as a percentage of containerSize.
 */
class WidthFractionModifier(
    private val percentValue: Any?,
    private val containerSize: Float
) {
    /**
     * percentValue must be a String whose text before its last character parses as a float;
     * otherwise the cast or the parse throws. For example, "50%" with containerSize 320 gives a
     * minimum width of 160.dp.
     */
    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        // Drops the trailing percent sign and turns the value into a fraction.
        val percentage = (percentValue as String).dropLast(1).toFloat() / 100f

        return modifier.widthIn(
            min = (containerSize * percentage).dp,
        )
    }
}
