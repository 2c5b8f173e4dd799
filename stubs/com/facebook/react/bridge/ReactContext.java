// Stand-in for React Native's bridge: the context of a running React instance.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.Nullable;

import java.lang.reflect.Proxy;

public class ReactContext extends ContextWrapper {
    private @Nullable Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /** Every JavaScript module call (such as an emitted event) goes to the JavaScript console. */
    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
                (proxy, method, args) -> {
                    JSConsole.jsCall(method.getName(), args);
                    return null;
                });
    }

    public @Nullable Activity getCurrentActivity() {
        return currentActivity;
    }

    void setCurrentActivity(@Nullable Activity activity) {
        currentActivity = activity;
    }
}
