/*
 * Opens a replaceable group keyed by i on the composer, then reads the current LocalDensity value
 * from composition locals.
 */
package com.mirivan.paywall;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.platform.CompositionLocalsKt;

public final class DensityConsumerKt {
    public static Object consumeDensity(Composer composer, int i) {
        composer.startReplaceableGroup(i);
        return composer.consume(CompositionLocalsKt.getLocalDensity());
    }
}
