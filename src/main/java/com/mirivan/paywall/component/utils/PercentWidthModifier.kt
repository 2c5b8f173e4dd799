package com.mirivan.paywall.component.utils

import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// widthPercent is a percentage string such as "50%"; the trailing character is dropped before parsing
internal fun PercentWidthModifier(
    widthPercent: String,
    maxWidth: Float
): @Composable Modifier.() -> Modifier = {
    val sizePercent = (widthPercent.dropLast(1).toFloat() / 100)
    widthIn(max = (maxWidth * sizePercent).dp)
}
