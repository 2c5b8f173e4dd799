/*
 * Extends a modifier chain inside composition with 1.dp of padding on the bottom edge only; the
 * other three edges get zero.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

val BottomPaddingModifierB: @Composable Modifier.() -> Modifier = {
    padding(bottom = 1.dp)
}
