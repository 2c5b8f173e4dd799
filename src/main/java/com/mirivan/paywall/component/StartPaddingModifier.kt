/*
 * Composable modifier extension that adds 1.dp of padding on both the start and end edges, with
 * none vertically.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

val StartPaddingModifier: @Composable Modifier.() -> Modifier = {
    padding(horizontal = 1.dp)
}
