/*
 * Draws a segment item's border from values held in shared mutable Ref boxes, and picks a
 * solid-color or brush border by the paint's runtime type.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref

class SegmentItemBorderDrawer(
    private val borderPaint: Ref.ObjectRef<Any?>,
    private val borderWidth: Ref.FloatRef,
    private val shape: RoundedCornerShape,
    private val fallbackModifier: Modifier,
) {


    @Composable
    operator fun invoke(modifier: Modifier): Modifier = when (val s = borderPaint.element) {
        is Color -> modifier.border(
            width = borderWidth.element.dp,
            color = s,
            shape = shape
        )
        is Brush -> modifier.border(
            width = borderWidth.element.dp,
            brush = s,
            shape = shape
        )
        else -> fallbackModifier
    }
}
