/*
 * Draws a border with a brush on a chosen list of edges. The width is converted from Dp to pixels
 * with the current density, and drawing is handed to RoundedBorderBrushDrawLambda behind the
 * content.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

import com.mirivan.api.model.component.custom.Edge

internal class CustomBorderModifier(
    private val borderWidth: Dp,
    private val cornerRadius: Dp?,
    private val borders: List<Edge>,
    private val brush: Brush
) {

    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        val density = LocalDensity.current
        // For example, 2.dp at density 3 gives a 6px stroke.
        val strokeWidth = with(density) { borderWidth.toPx() }

        return modifier.drawBehind(
            RoundedBorderBrushDrawLambda(cornerRadius, density, borders, brush, strokeWidth)
        )
    }
}
