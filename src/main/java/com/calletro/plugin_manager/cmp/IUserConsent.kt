package com.calletro.plugin_manager.cmp

import android.app.Activity

/** A consent (CMP) plugin, which shows its startup notice and reports the outcome. */
interface IUserConsent {
    /**
     * The listener is how the notice reports its outcome. Completion and failure come through
     * separate methods.
     */
    fun presentStartupNotice(activity: Activity, listener: IListener)

    interface IListener {
        fun onComplete()

        // e may be null when the failure has no exception behind it.
        fun onError(error: String, e: Throwable?)
    }
}
