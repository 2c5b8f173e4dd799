/*
 * Expands the receiver to the maximum size permitted by its incoming layout constraints.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal val SvgImageFillSizeModifier: @Composable Modifier.() -> Modifier = { fillMaxSize() }
