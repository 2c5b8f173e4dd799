/*
 * Records a laid-out node's measured size as Dp in a width state and a height state, so
 * composables reading them recompose after layout.
 */
package com.mirivan.paywall.component

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

private class WidthHeightDpTracker(
    private val density: Density,
    private val widthDp: MutableState<Dp>,
    private val heightDp: MutableState<Dp>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        // Each dimension is divided by density: 200 px at density 2.5 becomes 80.dp.
        widthDp.value = with(density) { coords.size.width.toDp() }
        heightDp.value = with(density) { coords.size.height.toDp() }
    }
}
