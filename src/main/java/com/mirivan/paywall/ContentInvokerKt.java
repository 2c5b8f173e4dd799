/*
 * Runs a composable content lambda with its updater, composer and int, then opens a replaceable
 * group under the given key.
 */
package com.mirivan.paywall;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.SkippableUpdater;

import kotlin.jvm.functions.Function3;

public final class ContentInvokerKt {
    public static void invokeWithUpdater(int i, Function3 content, SkippableUpdater updater, Composer composer, int key) {
        content.invoke(updater, composer, i);
        // The group starts after the content runs, so the caller must close it with a matching end
        // call.
        composer.startReplaceableGroup(key);
    }
}
