/*
 * Turns a laid-out child's pixel size into Dp with the captured Density and writes width and
 * height into two shared Compose states.
 */
package com.mirivan.paywall.component

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

private class ChildSizeDpTracker(
    private val density: Density,
    private val widthDp: MutableState<Dp>,
    private val heightDp: MutableState<Dp>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        // Width and height are converted separately: a 480 × 240 px child at density 3.0 stores
        // 160.dp and 80.dp.
        widthDp.value = with(density) { coords.size.width.toDp() }
        heightDp.value = with(density) { coords.size.height.toDp() }
    }
}
