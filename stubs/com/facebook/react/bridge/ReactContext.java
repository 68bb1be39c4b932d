// Stand-in for React Native's com.facebook.react.bridge.ReactContext (react-android): a Context
// that also reaches the bridge (its CatalystInstance stand-in) for JS and native modules.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

public class ReactContext extends ContextWrapper {
    private final CatalystInstance catalystInstance;

    public ReactContext(Context base) {
        this(base, new CatalystInstance());
    }

    /** Contexts made from another one share its bridge. */
    protected ReactContext(Context base, CatalystInstance catalystInstance) {
        super(base);
        this.catalystInstance = catalystInstance;
    }

    public CatalystInstance getCatalystInstance() {
        return catalystInstance;
    }

    public <T> T getJSModule(Class<T> type) {
        return catalystInstance.getJSModule(type);
    }

    public <T> T getNativeModule(Class<T> type) {
        return catalystInstance.getNativeModule(type);
    }
}
