// Stand-in for React Native's bridge: makes the maps that native code hands to JavaScript.
package com.facebook.react.bridge;

import java.util.List;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableNativeArray fromList(List<?> list) {
        WritableNativeArray array = new WritableNativeArray();
        array.values.addAll(list);
        return array;
    }
}
