// Stand-in for React Native's com.facebook.react.bridge.NativeModule (react-android): a module
// JavaScript reaches by its name. Only the members the app calls.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    /** Called by the host once the module is registered. */
    void initialize();

    /** Called by the host when the React context is torn down. */
    void invalidate();
}
