/*
 * Stores a measured node's pixel size as Dp in two Compose states, whose readers recompose
 * whenever the measured width or height changes.
 */
package com.mirivan.paywall.component

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

private class BlockSizeDpTracker(
    private val density: Density,
    private val widthDp: MutableState<Dp>,
    private val heightDp: MutableState<Dp>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        // toDp divides pixels by density: 300 px at density 2.0 gives 150.dp.
        widthDp.value = with(density) { coords.size.width.toDp() }
        heightDp.value = with(density) { coords.size.height.toDp() }
    }
}
