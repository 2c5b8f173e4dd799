/*
 * Holds one shared composable lambda that makes the receiver fill all available width and height.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object ImageInnerFillMaxSizeModifier {
    val instance: @Composable Modifier.() -> Modifier = {
        fillMaxSize()
    }
}
