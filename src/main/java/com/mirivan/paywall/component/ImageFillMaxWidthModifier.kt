/*
 * Holds one shared composable lambda that makes the receiver fill the full available width.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object ImageFillMaxWidthModifier {
    val instance: @Composable Modifier.() -> Modifier = {
        fillMaxWidth()
    }
}
