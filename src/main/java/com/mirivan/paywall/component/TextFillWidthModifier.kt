/*
 * Makes the receiver span the full width allowed by its incoming constraints.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal val TextFillWidthModifier: @Composable Modifier.() -> Modifier = { fillMaxWidth() }
