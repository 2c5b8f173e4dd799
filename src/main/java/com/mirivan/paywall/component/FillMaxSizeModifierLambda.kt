/*
 * A composable modifier transform that makes the modifier it receives fill all available width and
 * height. It opens and closes an empty replaceable group before returning.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

internal object FillMaxSizeModifierLambda : Function3<Modifier, Composer, Int, Modifier> {
    override fun invoke(
        p1: Modifier,
        p2: Composer,
        p3: Int
    ): Modifier {
        p2.startReplaceableGroup(715140709)
        p2.endReplaceableGroup()
        return p1.fillMaxSize()
    }
}
