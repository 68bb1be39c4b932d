// Stand-in for React Native's com.facebook.react.bridge.ReadableMapKeySetIterator (react-android).
package com.facebook.react.bridge;

public interface ReadableMapKeySetIterator {
    boolean hasNextKey();

    String nextKey();
}
