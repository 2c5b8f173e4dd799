// Stand-in for React Native's bridge: an array held on the Java side.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray implements ReadableArray {
    final ArrayList<Object> values = new ArrayList<>();

    @Override public int size() { return values.size(); }
    @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }
    @Override public String getString(int index) { return (String) values.get(index); }
}
