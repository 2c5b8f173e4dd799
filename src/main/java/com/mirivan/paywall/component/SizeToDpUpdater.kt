/*
 * Stores a node's laid-out width and height in Dp into two MutableState holders, so readers
 * recompose with the new size.
 */
package com.mirivan.paywall.component

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

internal class SizeToDpUpdater(
    private val density: Density,
    private val widthState: MutableState<Dp>,
    private val heightState: MutableState<Dp>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // The pixel size is divided by density, so 90 px at density 3.0 becomes 30.dp. Each of the
        // two writes can trigger recomposition separately.
        widthState.value = with(density) { coordinates.size.width.toDp() }
        heightState.value = with(density) { coordinates.size.height.toDp() }
    }
}
