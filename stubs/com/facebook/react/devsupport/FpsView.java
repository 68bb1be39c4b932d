// Stand-in for React Native's com.facebook.react.devsupport.FpsView (react-android), the debug
// frame-rate view. It needs RN's frame callback on a running bridge; here it is a plain,
// empty FrameLayout.
package com.facebook.react.devsupport;

import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactContext;

public class FpsView extends FrameLayout {
    public FpsView(ReactContext reactContext) {
        super(reactContext);
    }
}
