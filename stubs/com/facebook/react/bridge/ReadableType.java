// Stand-in for React Native's com.facebook.react.bridge.ReadableType (react-android): the kinds
// of value a React Native map or array holds.
package com.facebook.react.bridge;

public enum ReadableType {
    Null, Boolean, Number, String, Map, Array
}
