package com.calletro.plugin_manager.hook

import android.content.Context

/** Launch hooks of a plugin; each calls its listener once it is done. */
interface ApplicationLoaderHookUpI {
    /**
     * A hook that never calls its listener is never finished, so call it on failure too.
     */
    fun executeOnApplicationReady(context: Context, listener: HookListener)

    fun executeOnStartup(context: Context, listener: HookListener)
}
