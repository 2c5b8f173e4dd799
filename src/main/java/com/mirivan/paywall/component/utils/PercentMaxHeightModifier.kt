package com.mirivan.paywall.component.utils

import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mirivan.paywall.component.ComposeGroupHelper

/**
 * Sets a maximum height as a share of screenSize, taken from text such as "40%". With screenSize
 * 800 that gives 320.dp. It throws if the value is not a String, or if the text minus its last
 * character is not a number.
 */
class PercentMaxHeightModifier(
    val sizeText: Any,
    val screenSize: Float,
) : Function3<Modifier, Composer, Int, Modifier> {
    override operator fun invoke(
        modifier: Modifier,
        composer: Composer,
        changed: Int,
    ): Modifier {
        // Opens the replaceable group that endReplaceableGroup closes below, so no path may return
        // before that call.
        val dirty = ComposeGroupHelper.startGroupWithValue(
            changed,
            modifier,
            "\$this\$conditional",
            composer,
            -1601701191,
        )
        // The trace key matches the group key so the trace section lines up with this group.
        if (isTraceInProgress()) {
            traceEventStart(
                -1601701191,
                dirty,
                -1,
                "com.mirivan.paywall.component.utils.setWidthAndHeight.<anonymous>.<anonymous>.<anonymous>.<anonymous> (UIUtils.kt:380)",
            )
        }
        // The percent text ends with '%', which is dropped before parsing.
        val result = modifier.heightIn(max = (screenSize * ((sizeText as String).dropLast(1).toFloat() / 100.0f)).dp)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        composer.endReplaceableGroup()
        return result
    }
}
