package com.calletro.ui.utils

import android.app.Activity
import java.util.ArrayDeque
import loader.CompletionListener

internal class HookExecutor(
    private val activity: Activity,
    private val hooks: ArrayDeque<(() -> Unit, (String, Throwable?) -> Unit) -> Unit>,
    private val onComplete: CompletionListener,
) {

    init {
        next()
    }

    /**
     * Each hook runs only after the previous one calls its completion callback, so hooks run
     * strictly in queue order.
     */
    private fun next() {
        val hook = hooks.poll()

        if (hook == null) {
            onComplete.onComplete()
        } else {
            // Hooks are started on the UI thread because completions may arrive on any thread.
            activity.runOnUiThread {
                hook({ next() }, ::onError)
            }
        }
    }

    /**
     * An error ends the chain; the remaining queued hooks never run.
     */
    private fun onError(error: String, e: Throwable?) {
        onComplete.onError(e ?: RuntimeException(error))
    }
}
