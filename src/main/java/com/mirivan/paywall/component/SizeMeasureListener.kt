/*
 * Layout callback that converts the measured width and height from pixels to dp using the given
 * density and writes them into the two states; for example, 300 px at density 2.0 becomes 150 dp.
 */
package com.mirivan.paywall.component

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/**
 * Stores the measured width and height of a component
 */
internal class SizeMeasureListener(
    private val density: Density,
    private val widthState: MutableState<Dp>,
    private val heightState: MutableState<Dp>
) : (LayoutCoordinates) -> Unit {

    override fun invoke(coordinates: LayoutCoordinates) {
        widthState.value = with(density) { coordinates.size.width.toDp() }
        heightState.value = with(density) { coordinates.size.height.toDp() }
    }
}
