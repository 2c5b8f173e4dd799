/*
 * Holds one shared composable extension lambda that appends 1 dp of bottom padding to the receiver
 * modifier.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ContainerBottomPaddingModifier {
    val instance: @Composable Modifier.() -> Modifier = {
        padding(bottom = 1.dp)
    }
}
