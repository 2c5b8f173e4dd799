/*
 * Hands back the IntOffset stored in the shared ObjectRef at call time. Callers must set it before
 * invocation, or !! throws NullPointerException.
 */
package com.mirivan.paywall.component

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.jvm.internal.Ref

private class TooltipOffsetDensity(
    private val offsetRef: Ref.ObjectRef<IntOffset?>,
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        return offsetRef.element!!
    }
}
