/*
 * Adds 1.dp of top padding after whatever modifiers the receiver chain already holds.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val ContainerInnerTopPaddingModifier2: @Composable Modifier.() -> Modifier = { padding(top = 1.dp) }
