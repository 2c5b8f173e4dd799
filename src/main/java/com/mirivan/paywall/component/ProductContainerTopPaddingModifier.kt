/*
 * Adds 1.dp of top padding to the receiver chain, after any modifiers already applied.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val ProductContainerTopPaddingModifier: @Composable Modifier.() -> Modifier = { padding(top = 1.dp) }
