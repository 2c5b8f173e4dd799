// Stand-in for React Native's bridge: a map held on the Java side, in insertion order.
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Keeps values in a LinkedHashMap. A missing key throws IllegalArgumentException here, where React
 * Native throws NoSuchKeyException. A value of another type gives a ClassCastException here, not
 * React Native's UnexpectedNativeTypeException.
 */
public class WritableNativeMap implements WritableMap {
    final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    private Object value(String name) {
        if (!values.containsKey(name)) {
            throw new IllegalArgumentException("Could not find key '" + name + "'");
        }
        return values.get(name);
    }

    @Override public boolean hasKey(String name) { return values.containsKey(name); }
    @Override public String getString(String name) { return (String) value(name); }
    @Override public int getInt(String name) { return ((Number) value(name)).intValue(); }
    @Override public double getDouble(String name) { return ((Number) value(name)).doubleValue(); }
    @Override public boolean getBoolean(String name) { return (Boolean) value(name); }
    @Override public ReadableMap getMap(String name) { return (ReadableMap) value(name); }

    @Override
    public ReadableType getType(String name) {
        Object v = value(name);
        if (v == null) return ReadableType.Null;
        if (v instanceof Boolean) return ReadableType.Boolean;
        if (v instanceof Number) return ReadableType.Number;
        if (v instanceof String) return ReadableType.String;
        if (v instanceof ReadableMap) return ReadableType.Map;
        return ReadableType.Array;
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        Iterator<String> keys = values.keySet().iterator();
        return new ReadableMapKeySetIterator() {
            @Override public boolean hasNextKey() { return keys.hasNext(); }
            @Override public String nextKey() { return keys.next(); }
        };
    }

    @Override public void putString(String key, String value) { values.put(key, value); }
    @Override public void putInt(String key, int value) { values.put(key, value); }
    @Override public void putDouble(String key, double value) { values.put(key, value); }
    @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
    @Override public void putMap(String key, ReadableMap value) { values.put(key, value); }

    @Override
    public void merge(ReadableMap source) {
        values.putAll(((WritableNativeMap) source).values);
    }
}
