/*
 * Holds one shared composable lambda that gives the receiver a 1:1 aspect ratio between width and
 * height.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object ImageSquareAspectRatioModifier {
    /**
     * With a 1f ratio, a width of 120 dp yields a height of 120 dp.
     */
    val instance: @Composable Modifier.() -> Modifier = {
        aspectRatio(1f)
    }
}
