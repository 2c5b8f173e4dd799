/*
 * Writes a view configuration into the current layout node through the Compose Updater, marks a
 * second composer for node reuse, and wraps a third composer in a boxed SkippableUpdater for the
 * caller.
 */
package com.mirivan.paywall;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.SkippableUpdater;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.compose.ui.platform.ViewConfiguration;

public final class ViewConfigUpdaterKt {
    public static SkippableUpdater updateViewConfiguration(final ComposeUiNode.Companion companion, Composer composer, final ViewConfiguration viewConfiguration, Composer reusableComposer, Composer updaterComposer) {
        Updater.set_impl_2(composer, viewConfiguration, companion.getSetViewConfiguration());
        // Reuse is enabled on reusableComposer, not on the composer used for the write above.
        reusableComposer.enableReusing();
        // Boxing lets the updater be passed as an object, for example as the SkippableUpdater
        // argument of invokeWithUpdater.
        return SkippableUpdater.box_impl(SkippableUpdater.constructor_impl(updaterComposer));
    }
}
