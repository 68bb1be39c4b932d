// Stand-in for React Native's com.facebook.react.uimanager.events.RCTEventEmitter (react-android):
// the JS module that delivers a native view's events to its JS component. The host registers it on
// the context (CatalystInstance.registerModule).
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.WritableMap;

public interface RCTEventEmitter {
    /** Sends eventName with its payload (may be null) to the JS component of the view targetTag. */
    void receiveEvent(int targetTag, String eventName, WritableMap event);
}
