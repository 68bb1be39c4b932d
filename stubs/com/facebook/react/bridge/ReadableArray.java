// Stand-in for React Native's com.facebook.react.bridge.ReadableArray (react-android): an array
// passed between JavaScript and native code. Only the members the app calls.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    int size();

    ReadableType getType(int index);

    boolean getBoolean(int index);

    double getDouble(int index);

    String getString(int index);

    ReadableMap getMap(int index);

    ReadableArray getArray(int index);

    /** Nested maps become HashMaps and nested arrays ArrayLists. */
    ArrayList<Object> toArrayList();
}
