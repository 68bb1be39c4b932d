/*
 * Watches lifecycle pause and resume to start a new analytics session when the app returns after a
 * long background stay.
 */
package com.calletro.ui.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.calletro.analytics.AnalyticsAgentUtil
import com.calletro.util.APLogger
import app.diagnostics.StartupTracker

class SessionTracker : LifecycleObserver {

    private var pausedAt: Long = 0

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onApplicationResume() {
        // Before the first pause there is no timestamp, so the first resume never starts a new
        // session.
        if (pausedAt == 0L) return
        // A resume within 30 minutes of the last pause keeps the current session.
        if (pausedAt + NEW_SESSION_TIMEOUT > System.currentTimeMillis()) {
            return
        }

        StartupTracker.regenerateSessionId()
        APLogger.info(TAG, "New UI session started after returning from background state")

        AnalyticsAgentUtil.logEvent("launch_app")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onApplicationPause() {
        pausedAt = System.currentTimeMillis()
    }

    companion object {
        private const val TAG = "SessionTracker"
        private const val NEW_SESSION_TIMEOUT = 30L * 60L * 1000L // 30 minutes
    }
}
