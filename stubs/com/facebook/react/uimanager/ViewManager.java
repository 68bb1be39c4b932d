// Stand-in for React Native's com.facebook.react.uimanager.ViewManager (react-android): makes the
// native views of one JS component. C is the shadow-node type, which this stand-in has not.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View, C> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** What the host calls to make a view of this component. */
    public T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }
}
