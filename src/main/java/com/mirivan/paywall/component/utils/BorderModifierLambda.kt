/*
 * Turns border settings into a composable Modifier transform. When invoked during composition, it
 * reads the current density, converts the Dp width to pixels and appends a drawBehind step. All
 * drawing is delegated to RoundedBorderDrawLambda with the chosen sides and colour.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.mirivan.api.model.component.custom.Edge

/**
 * A composed modifier that draws the border on the given sides.
 */
class BorderModifierLambda(private val borderWidth: Dp,
                           private val cornerRadius: Dp?,
                           private val sides: List<Edge>,
                           private val color: Color): @Composable (Modifier) -> Modifier {

    @Composable
    override fun invoke(p1: Modifier): Modifier {
        val density: Density = LocalDensity.current
        // The width is converted here, during composition, because RoundedBorderDrawLambda takes
        // its stroke width already in pixels.
        val width = with(density) { borderWidth.toPx() }
        val modifier = p1.drawBehind(RoundedBorderDrawLambda(
            cornerRadius = cornerRadius,
            sides = sides,
            color = color,
            density = density,
            strokeWidth = width
        ))
        return modifier
    }
}
