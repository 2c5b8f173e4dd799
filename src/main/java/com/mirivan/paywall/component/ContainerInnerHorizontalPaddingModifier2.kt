/*
 * Appends 1.dp of horizontal padding, split equally onto the start and end edges, to the receiver.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val ContainerInnerHorizontalPaddingModifier2: @Composable Modifier.() -> Modifier = { padding(horizontal = 1.dp) }
