/*
 * Writes a measure policy and a density into the current layout node through the Compose Updater,
 * then returns the node's layout-direction setter so the caller can apply it next.
 */
package com.mirivan.paywall;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.compose.ui.unit.Density;

import kotlin.jvm.functions.Function2;

public final class MeasurePolicyUpdaterKt {
    public static Function2 updateMeasurePolicy(final ComposeUiNode.Companion companion, Composer composer, final MeasurePolicy measurePolicy, Composer densityComposer, final Density density) {
        Updater.set_impl_2(composer, measurePolicy, companion.getSetMeasurePolicy());
        // Density is written through the separate densityComposer argument, not through composer.
        Updater.set_impl_2(densityComposer, density, companion.getSetDensity());
        return companion.getSetLayoutDirection();
    }
}
