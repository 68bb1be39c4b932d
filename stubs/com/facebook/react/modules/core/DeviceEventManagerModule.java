// Stand-in for React Native's com.facebook.react.modules.core.DeviceEventManagerModule
// (react-android): only its JS module interface RCTDeviceEventEmitter, which the host registers
// on the context (CatalystInstance.registerModule).
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {
    }

    /** Sends a device event to JavaScript's listeners of eventName. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
