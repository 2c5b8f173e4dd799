/*
 * Insets content by 1.dp on the start and end edges by appending padding to the receiver.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val ContainerOuterHorizontalPaddingModifier: @Composable Modifier.() -> Modifier = { padding(horizontal = 1.dp) }
