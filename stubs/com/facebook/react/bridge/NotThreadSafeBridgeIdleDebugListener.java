// Stand-in for React Native's com.facebook.react.bridge.NotThreadSafeBridgeIdleDebugListener
// (react-android): told when the bridge turns busy or idle.
package com.facebook.react.bridge;

public interface NotThreadSafeBridgeIdleDebugListener {
    void onTransitionToBridgeIdle();

    void onTransitionToBridgeBusy();

    void onBridgeDestroyed();
}
