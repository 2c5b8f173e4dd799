/*
 * Pairs a lifecycle with one of its observers so a Compose DisposableEffect can detach that
 * observer when the effect leaves composition or its keys change.
 */
package com.mirivan.paywall;

import androidx.compose.runtime.DisposableEffectResult;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

public final class LifecycleObserverDisposable implements DisposableEffectResult {

    public final Lifecycle lifecycle;

    public final LifecycleEventObserver observer;

    public LifecycleObserverDisposable(Lifecycle lifecycle, LifecycleEventObserver observer) {
        this.lifecycle = lifecycle;
        this.observer = observer;
    }

    @Override
    public final void dispose() {
        // Only removes the observer; this class never registers it.
        this.lifecycle.removeObserver(this.observer);
    }
}
