// Stand-in for React Native's bridge: a JavaScript module that native code calls.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
