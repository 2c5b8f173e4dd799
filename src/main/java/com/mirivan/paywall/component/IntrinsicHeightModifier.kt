/*
 * Modifier transform that sets height to IntrinsicSize.Max, making the element as tall as the
 * largest intrinsic height of its content.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier

/**
 * Modifier function for intrinsic height
 */
internal object IntrinsicHeightModifier : (Modifier) -> Modifier {
    override fun invoke(modifier: Modifier): Modifier {
        return modifier.height(IntrinsicSize.Max)
    }
}
