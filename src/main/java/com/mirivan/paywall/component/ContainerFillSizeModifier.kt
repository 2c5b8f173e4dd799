/*
 * Stretches the receiver to the maximum width and height the incoming constraints permit.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal val ContainerFillSizeModifier: @Composable Modifier.() -> Modifier = { fillMaxSize() }
