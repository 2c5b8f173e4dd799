/*
 * Extends the receiver to fill all the width and height its constraints allow.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal val SpacerFillSizeModifier: @Composable Modifier.() -> Modifier = { fillMaxSize() }
