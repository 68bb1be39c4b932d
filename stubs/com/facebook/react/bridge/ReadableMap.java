// Stand-in for React Native's com.facebook.react.bridge.ReadableMap (react-android): a map passed
// between JavaScript and native code. Only the members the app calls.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    ReadableMapKeySetIterator keySetIterator();

    ReadableType getType(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    String getString(String name);

    ReadableMap getMap(String name);

    ReadableArray getArray(String name);

    /** Nested maps become HashMaps and nested arrays ArrayLists. */
    HashMap<String, Object> toHashMap();
}
