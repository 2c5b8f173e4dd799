/*
 * Composable modifier extension that stretches the element across the full width its constraints
 * allow.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

val TextListFillWidthModifier: @Composable Modifier.() -> Modifier = {
    fillMaxWidth()
}
