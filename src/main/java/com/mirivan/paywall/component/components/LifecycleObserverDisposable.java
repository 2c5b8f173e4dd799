/*
 * Lets a Compose DisposableEffect detach a lifecycle observer: dispose removes the stored observer
 * from the stored lifecycle.
 */
package com.mirivan.paywall.component.components;

import androidx.compose.runtime.DisposableEffectResult;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

public final class LifecycleObserverDisposable implements DisposableEffectResult {

    public final Lifecycle lifecycle;

    public final LifecycleEventObserver observer;

    /**
     * Neither argument is checked for null; a null lifecycle fails only when dispose runs.
     */
    public LifecycleObserverDisposable(Lifecycle lifecycle, LifecycleEventObserver observer) {
        this.lifecycle = lifecycle;
        this.observer = observer;
    }

    @Override
    public final void dispose() {
        this.lifecycle.removeObserver(this.observer);
    }
}
