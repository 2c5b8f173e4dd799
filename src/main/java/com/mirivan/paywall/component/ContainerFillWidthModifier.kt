/*
 * Composable modifier extension that widens the element to the maximum width its parent's
 * constraints allow.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

val ContainerFillWidthModifier: @Composable Modifier.() -> Modifier = {
    fillMaxWidth()
}
