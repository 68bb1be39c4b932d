// Stand-in for React Native's com.facebook.react.ReactPackage (react-android): the host asks each
// package for its native modules and view managers. Only the members the app calls.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

    List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext);
}
