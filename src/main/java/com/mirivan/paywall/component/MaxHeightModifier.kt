/*
 * Stateless singleton that sets a modifier's height to the largest intrinsic height its content
 * reports.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object MaxHeightModifier : @Composable (Modifier) -> Modifier {
    @Composable
    override fun invoke(modifier: Modifier): Modifier = modifier.height(IntrinsicSize.Max)
}
