// Stand-in for React Native's com.facebook.react.bridge.Arguments (react-android): creates the
// arrays handed to JavaScript. The package-private helpers serve this stand-in's map and array.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    static ReadableType typeOf(Object value) {
        if (value == null) return ReadableType.Null;
        if (value instanceof Boolean) return ReadableType.Boolean;
        if (value instanceof Number) return ReadableType.Number;
        if (value instanceof String) return ReadableType.String;
        if (value instanceof ReadableMap) return ReadableType.Map;
        return ReadableType.Array;
    }

    /** A held value as plain Java: nested maps as HashMaps, nested arrays as ArrayLists. */
    static Object toJava(Object value) {
        if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
        if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
        return value;
    }
}
