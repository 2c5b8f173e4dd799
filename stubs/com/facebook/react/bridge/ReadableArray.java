// Stand-in for React Native's bridge: a JavaScript array handed to native code.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public interface ReadableArray {
    int size();

    @Nullable ReadableMap getMap(int index);

    @Nullable String getString(int index);
}
