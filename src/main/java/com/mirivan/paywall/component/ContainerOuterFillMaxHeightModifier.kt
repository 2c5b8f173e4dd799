/*
 * Holds one shared composable lambda that makes the receiver fill the full available height.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object ContainerOuterFillMaxHeightModifier {
    val instance: @Composable Modifier.() -> Modifier = {
        fillMaxHeight()
    }
}
