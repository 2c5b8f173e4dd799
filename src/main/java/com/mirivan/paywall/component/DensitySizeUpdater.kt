/*
 * Records a laid-out node's measured size in Dp into two shared states, converting from pixels
 * with the stored Density.
 */
package com.mirivan.paywall.component

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

internal class DensitySizeUpdater(
    private val density: Density,
    private val widthState: MutableState<Dp>,
    private val heightState: MutableState<Dp>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // Pixels are divided by density, so 300 px at density 2.0 becomes 150.dp. Width is written
        // before height.
        widthState.value = with(density) { coordinates.size.width.toDp() }
        heightState.value = with(density) { coordinates.size.height.toDp() }
    }
}
