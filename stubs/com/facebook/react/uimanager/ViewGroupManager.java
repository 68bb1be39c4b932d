// Stand-in for React Native's com.facebook.react.uimanager.ViewGroupManager (react-android): a
// ViewManager whose views hold child views.
package com.facebook.react.uimanager;

import android.view.ViewGroup;

public abstract class ViewGroupManager<T extends ViewGroup> extends ViewManager<T, Object> {
}
