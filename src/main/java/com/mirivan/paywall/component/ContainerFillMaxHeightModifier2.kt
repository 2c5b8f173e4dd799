/*
 * Composable modifier extension that makes the element take the full height its incoming
 * constraints allow.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

val ContainerFillMaxHeightModifier2: @Composable Modifier.() -> Modifier = {
    fillMaxHeight()
}
