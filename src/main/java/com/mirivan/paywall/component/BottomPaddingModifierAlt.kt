/*
 * Composable modifier extension that appends 1.dp of bottom padding to the receiver, leaving top,
 * start and end unpadded.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

val BottomPaddingModifierAlt: @Composable Modifier.() -> Modifier = {
    padding(bottom = 1.dp)
}
