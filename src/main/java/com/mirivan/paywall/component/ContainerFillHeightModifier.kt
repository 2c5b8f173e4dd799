/*
 * Makes the receiver's layout take the full height its parent's constraints allow.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal val ContainerFillHeightModifier: @Composable Modifier.() -> Modifier = { fillMaxHeight() }
