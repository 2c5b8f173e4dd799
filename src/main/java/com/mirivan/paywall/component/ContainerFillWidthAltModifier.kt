/*
 * Composable modifier extension that stretches the element to the full width allowed by its
 * incoming constraints.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

val ContainerFillWidthAltModifier: @Composable Modifier.() -> Modifier = {
    fillMaxWidth()
}
