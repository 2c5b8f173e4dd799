/*
 * Layout callback that writes into maxHeight the component's measured height in dp plus 16 dp of
 * padding, keeping the largest value seen.
 */
package com.mirivan.paywall.component

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Tracks the largest measured height (plus padding) of a component.
 */
internal class DensityHeightMeasurer(
    private val density: Density,
    private val initialHeight: Dp,
    private val maxHeight: MutableState<Dp>
) : (LayoutCoordinates) -> Unit {

    override fun invoke(coordinates: LayoutCoordinates) {
        val componentHeight = with(density) { coordinates.size.height.toDp() } + 16.dp
        // A height still equal to initialHeight is always replaced, even by a smaller one: with an
        // initial 500 dp, 200 px at density 2 gives 116 dp, which is stored.
        if (componentHeight > maxHeight.value || maxHeight.value == initialHeight) {
            maxHeight.value = componentHeight
        }
    }
}
