/*
 * Sizes a lazy list item to fill the list's viewport in both directions.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class FillParentMaxSizeModifier(
    private val lazyItemScope: LazyItemScope,
) : @Composable (Modifier) -> Modifier {
    @Composable
    override fun invoke(modifier: Modifier): Modifier {
        // fillParentMaxSize is available only with LazyItemScope as receiver, so the stored scope
        // is brought in with with().
        return with(lazyItemScope) {
            modifier.fillParentMaxSize()
        }
    }
}
