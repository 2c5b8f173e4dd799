/*
 * Combines activity lifecycle, lifecycle-owner and component memory and configuration callbacks
 * into one type, so a single object can receive all three.
 */
package com.mirivan.internal;

import android.app.Application;
import android.content.ComponentCallbacks2;

import androidx.lifecycle.DefaultLifecycleObserver;

public interface ActivityLifecycleObserver extends Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver, ComponentCallbacks2 {
}
