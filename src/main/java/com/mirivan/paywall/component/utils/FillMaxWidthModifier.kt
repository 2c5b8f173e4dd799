package com.mirivan.paywall.component.utils

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.mirivan.paywall.component.ComposeGroupHelper

/**
 * Makes the element fill the whole incoming width. The class holds no state, so the shared
 * instance below serves every caller.
 */
class FillMaxWidthModifier : Function3<Modifier, Composer, Int, Modifier> {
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
            -1314460747,
        )
        if (isTraceInProgress()) {
            traceEventStart(
                -1314460747,
                dirty,
                -1,
                "com.mirivan.paywall.component.utils.setWidthAndHeight.<anonymous>.<anonymous>.<anonymous> (UIUtils.kt:448)",
            )
        }
        val result = modifier.fillMaxWidth()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        composer.endReplaceableGroup()
        return result
    }

    companion object {
        val instance = FillMaxWidthModifier()
    }
}
