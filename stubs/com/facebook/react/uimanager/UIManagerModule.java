// Stand-in for React Native's com.facebook.react.uimanager.UIManagerModule (react-android), which
// lays out React Native views in batches through native Yoga. No layout batch runs here, so a
// profiled batch has no counters.
package com.facebook.react.uimanager;

import java.util.HashMap;
import java.util.Map;

public class UIManagerModule {
    public void profileNextBatch() {
    }

    public Map<String, Long> getPerformanceCounters() {
        return new HashMap<>();
    }
}
