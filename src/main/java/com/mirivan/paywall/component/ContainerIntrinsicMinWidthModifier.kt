/*
 * Holds one shared composable lambda that sets the receiver's width to its content's minimum
 * intrinsic width.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object ContainerIntrinsicMinWidthModifier {
    /**
     * Intrinsic sizing measures the children's minimum intrinsic widths before layout, so the
     * width follows the narrowest width their content allows.
     */
    val instance: @Composable Modifier.() -> Modifier = {
        width(IntrinsicSize.Min)
    }
}
