/*
 * Extends the receiver so its layout fills the maximum height allowed by its constraints.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal val ContainerInnerFillHeightModifier: @Composable Modifier.() -> Modifier = { fillMaxHeight() }
