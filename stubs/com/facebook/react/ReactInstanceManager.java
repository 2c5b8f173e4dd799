// Stand-in for React Native's host: one React instance, its context and its native modules.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {
    private final Application application;
    private final List<ReactPackage> packages;
    private @Nullable ReactApplicationContext currentReactContext;
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
    }

    /** Builds the React context and its modules, as a real instance does once its bundle loads. */
    public void createReactContextInBackground() {
        // Runs at once on the calling thread; React Native does this work on a background thread
        // and returns before it ends.
        ReactApplicationContext context = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
        }
        currentReactContext = context;
    }

    public boolean hasStartedCreatingInitialContext() {
        return currentReactContext != null;
    }

    public @Nullable ReactApplicationContext getCurrentReactContext() {
        return currentReactContext;
    }

    public @Nullable NativeModule getNativeModule(String name) {
        return modules.get(name);
    }

    public void onHostResume(Activity activity) {
        if (currentReactContext != null) currentReactContext.onHostResume(activity);
    }

    public void onHostDestroy() {
        if (currentReactContext != null) currentReactContext.onHostDestroy();
    }
}
