/*
 * Composable modifier extension that sizes the element to the maximum height its incoming
 * constraints allow.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

val FillMaxHeightModifier: @Composable Modifier.() -> Modifier = {
    fillMaxHeight()
}
