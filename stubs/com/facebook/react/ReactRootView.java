// Stand-in for React Native's com.facebook.react.ReactRootView (react-android): the view that
// holds the React Native screens. No JS runtime runs here, so it is a plain FrameLayout.
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
    public ReactRootView(Context context) {
        super(context);
    }
}
