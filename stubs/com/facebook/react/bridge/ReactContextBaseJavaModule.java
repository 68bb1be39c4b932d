// Stand-in for React Native's com.facebook.react.bridge.ReactContextBaseJavaModule
// (react-android): base class of the app's bridge modules.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }

    @Override
    public void initialize() {
    }

    @Override
    public void invalidate() {
    }
}
