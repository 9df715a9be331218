// Stand-in for React Native's JavaOnlyMap: a plain map on both sides of the bridge.
package com.facebook.react.bridge;

import java.util.HashMap;

public class JavaOnlyMap implements WritableMap {
    private final HashMap<String, Object> mBacking = new HashMap<>();

    /** Keys and values in turn, as JS would write an object literal. */
    public static JavaOnlyMap of(Object... keysAndValues) {
        JavaOnlyMap map = new JavaOnlyMap();
        // An odd count drops the last key here without error, whereas React Native's JavaOnlyMap
        // throws IllegalArgumentException.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.mBacking.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * A missing key throws NoSuchKeyException here, whereas React Native's JavaOnlyMap getString
     * returns null for it.
     */
    private Object require(String name) {
        if (!mBacking.containsKey(name)) {
            throw new NoSuchKeyException(name);
        }
        return mBacking.get(name);
    }

    @Override public boolean hasKey(String name) { return mBacking.containsKey(name); }
    @Override public boolean isNull(String name) { return mBacking.get(name) == null; }
    @Override public String getString(String name) { return (String) require(name); }
    @Override public int getInt(String name) { return ((Number) require(name)).intValue(); }
    @Override public double getDouble(String name) { return ((Number) require(name)).doubleValue(); }
    @Override public boolean getBoolean(String name) { return (Boolean) require(name); }
    @Override public HashMap<String, Object> toHashMap() { return new HashMap<>(mBacking); }
    @Override public void putString(String key, String value) { mBacking.put(key, value); }
    @Override public void putInt(String key, int value) { mBacking.put(key, value); }
    @Override public void putDouble(String key, double value) { mBacking.put(key, value); }
    @Override public void putBoolean(String key, boolean value) { mBacking.put(key, value); }
    @Override public void putNull(String key) { mBacking.put(key, null); }

    @Override
    public String toString() {
        return mBacking.toString();
    }

    /** Thrown, as by React Native, when a required key is missing. */
    public static class NoSuchKeyException extends RuntimeException {
        public NoSuchKeyException(String name) {
            super(name);
        }
    }
}
