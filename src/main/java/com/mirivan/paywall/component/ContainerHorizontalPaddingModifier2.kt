/*
 * Appends 1.dp of padding to both the start and end sides of the receiver chain.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val ContainerHorizontalPaddingModifier2: @Composable Modifier.() -> Modifier = { padding(horizontal = 1.dp) }
