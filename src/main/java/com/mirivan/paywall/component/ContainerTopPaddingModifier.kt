/*
 * Holds one shared composable lambda that appends 1 dp of top padding to the receiver modifier.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ContainerTopPaddingModifier {
    val instance: @Composable Modifier.() -> Modifier = {
        padding(top = 1.dp)
    }
}
