/*
 * Holds one shared composable lambda that adds 1 dp of padding on both horizontal sides of the
 * receiver.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ContainerInnerHorizontalPaddingModifier {
    val instance: @Composable Modifier.() -> Modifier = {
        padding(horizontal = 1.dp)
    }
}
