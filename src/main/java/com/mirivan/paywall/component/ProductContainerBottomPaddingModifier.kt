/*
 * Appends 1.dp of padding below the content to the receiver Modifier chain, only callable when
 * composing.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val ProductContainerBottomPaddingModifier: @Composable Modifier.() -> Modifier = { padding(bottom = 1.dp) }
