/*
 * Supplies a Compose offset held in a shared reference and ignores the density. It throws if the
 * reference still holds null when read.
 */
package com.mirivan.paywall.component

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.jvm.internal.Ref

internal class DensityOffsetLookup(val offsetRef: Ref.ObjectRef<IntOffset?>) :
    (Density) -> IntOffset {
    override fun invoke(p1: Density): IntOffset = offsetRef.element!!
}
