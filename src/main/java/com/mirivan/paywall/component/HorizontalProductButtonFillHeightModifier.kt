/*
 * Makes the receiver take the full height its incoming layout constraints allow, from composable
 * code.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal val HorizontalProductButtonFillHeightModifier: @Composable Modifier.() -> Modifier = { fillMaxHeight() }
