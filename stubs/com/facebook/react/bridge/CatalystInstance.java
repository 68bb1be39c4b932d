// Stand-in for React Native's com.facebook.react.bridge.CatalystInstance (react-android), whose
// real implementation runs the JS bridge in native code. No JS runtime runs here: the host's part
// registers the JS modules (e.g. RCTDeviceEventEmitter) and native modules (e.g. UIManagerModule)
// that the lookups answer, and no JS call queue turns the bridge busy or idle.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class CatalystInstance {
    private final Map<Class<?>, Object> modules = new HashMap<>();
    private final Set<NotThreadSafeBridgeIdleDebugListener> idleListeners = new CopyOnWriteArraySet<>();

    /** Stand-in only: the host registers the object that getJSModule/getNativeModule return for type. */
    public <T> void registerModule(Class<T> type, T module) {
        modules.put(type, module);
    }

    public <T> T getJSModule(Class<T> type) {
        Object module = modules.get(type);
        if (module == null) {
            // Throws when none is registered, unlike React Native, which returns a proxy
            // forwarding calls to JS.
            throw new IllegalStateException("No JS module registered for " + type.getName());
        }
        return type.cast(module);
    }

    /** Null when the host registered none of that type. */
    public <T> T getNativeModule(Class<T> type) {
        return type.cast(modules.get(type));
    }

    public void addBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) {
        idleListeners.add(listener);
    }

    public void removeBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) {
        idleListeners.remove(listener);
    }
}
