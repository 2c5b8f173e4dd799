/*
 * Composable modifier extension that makes the element occupy the full available width and height
 * of its constraints.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

val FillMaxSizeModifier: @Composable Modifier.() -> Modifier = {
    fillMaxSize()
}
