/*
 * Composable modifier extension that makes the element fill both the maximum width and the maximum
 * height its constraints permit.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

val ContainerFillMaxSizeModifier2: @Composable Modifier.() -> Modifier = {
    fillMaxSize()
}
