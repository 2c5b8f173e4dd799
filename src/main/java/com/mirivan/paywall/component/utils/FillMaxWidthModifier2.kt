/*
 * Wraps fillMaxWidth as a composable Modifier-extension function object, so it can be passed
 * around as a value.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object FillMaxWidthModifier2 : @Composable Modifier.() -> Modifier {

    @Composable
    override operator fun invoke(modifier: Modifier): Modifier = modifier
        .fillMaxWidth()
}
