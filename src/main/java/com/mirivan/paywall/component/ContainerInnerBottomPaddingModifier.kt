/*
 * Adds 1.dp of space below the content of whatever Modifier chain it extends.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val ContainerInnerBottomPaddingModifier: @Composable Modifier.() -> Modifier = { padding(bottom = 1.dp) }
