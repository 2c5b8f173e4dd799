/*
 * Composable modifier extension that sets the element's width to its content's minimum intrinsic
 * width, which is measured before the content is laid out.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

val IntrinsicMinWidthModifier: @Composable Modifier.() -> Modifier = {
    width(IntrinsicSize.Min)
}
