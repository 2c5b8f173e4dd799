package com.mirivan.paywall.component.utils

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.mirivan.paywall.component.ComposeGroupHelper

/**
 * Makes the element fill the whole incoming height. The class holds no state, so the shared
 * instance below serves every caller.
 */
class FillMaxHeightModifier : Function3<Modifier, Composer, Int, Modifier> {
    override operator fun invoke(
        modifier: Modifier,
        composer: Composer,
        changed: Int,
    ): Modifier {
        // The key here matches the trace key. The group must be closed by endReplaceableGroup
        // before returning.
        val dirty = ComposeGroupHelper.startGroupWithValue(
            changed,
            modifier,
            "\$this\$conditional",
            composer,
            -996754848,
        )
        if (isTraceInProgress()) {
            traceEventStart(
                -996754848,
                dirty,
                -1,
                "com.mirivan.paywall.component.utils.setWidthAndHeight.<anonymous>.<anonymous>.<anonymous>.<anonymous> (UIUtils.kt:403)",
            )
        }
        val result = modifier.fillMaxHeight()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        composer.endReplaceableGroup()
        return result
    }

    companion object {
        val instance = FillMaxHeightModifier()
    }
}
