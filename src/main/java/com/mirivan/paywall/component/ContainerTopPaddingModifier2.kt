/*
 * Adds 1.dp of top padding to the end of the receiver Modifier chain.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val ContainerTopPaddingModifier2: @Composable Modifier.() -> Modifier = { padding(top = 1.dp) }
