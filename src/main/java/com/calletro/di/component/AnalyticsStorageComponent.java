/*
 * Injects AnalyticsStorage into BaseAnalyticsAgent and AnalyticsAgentUtil, which call it from
 * their init blocks.
 */
package com.calletro.di.component;

import com.calletro.analytics.AnalyticsAgentUtil;
import com.calletro.analytics.BaseAnalyticsAgent;

public interface AnalyticsStorageComponent {
    void inject(BaseAnalyticsAgent baseAnalyticsAgent);

    void inject(AnalyticsAgentUtil analyticsAgentUtil);
}
