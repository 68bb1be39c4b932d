// Stand-in for React Native's com.facebook.react.uimanager.ThemedReactContext (react-android): the
// context React Native views are created with. It shares the application context's bridge; its
// current activity is the base context when that is an Activity (the host builds it over the
// activity that shows the React root).
package com.facebook.react.uimanager;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

public class ThemedReactContext extends ReactContext {
    public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
        super(base, reactApplicationContext.getCatalystInstance());
    }

    public Activity getCurrentActivity() {
        return getBaseContext() instanceof Activity ? (Activity) getBaseContext() : null;
    }
}
