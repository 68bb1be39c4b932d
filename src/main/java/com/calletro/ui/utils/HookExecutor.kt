/*
 * Runs startup and consent plugin hooks strictly one after another. runAppHooks and runConsent
 * wrap each plugin in a timed step, queue the steps and hand the queue to HookExecutor. The
 * executor starts itself on construction and only moves to the next step when the current one
 * reports completion.
 */
package com.calletro.ui.utils

import android.app.Activity
import com.calletro.plugin_manager.PluginManager
import com.calletro.plugin_manager.cmp.IUserConsent
import com.calletro.plugin_manager.hook.ApplicationLoaderHookUpI
import app.diagnostics.StartupTracker
import hooks.PluginCaller
import java.util.ArrayDeque
import loader.CompletionListener

/**
 * The queue is consumed as steps run. Construction starts execution, so callers need not keep the
 * instance.
 */
internal class HookExecutor(
    private val activity: Activity,
    private val hooks: ArrayDeque<(() -> Unit, (String, Throwable?) -> Unit) -> Unit>,
    private val onComplete: CompletionListener,
) {

    init {
        next()
    }

    /**
     * An empty queue finishes at once. Otherwise each step runs on the UI thread and passes next
     * as its completion callback, chaining the remaining steps.
     */
    private fun next() {
        val hook = hooks.poll()

        if (hook == null) {
            onComplete.onComplete()
        } else {
            activity.runOnUiThread {
                hook({ next() }, ::onError)
            }
        }
    }

    /**
     * After an error, next is never called, so the remaining steps are skipped. A null throwable
     * is wrapped with the message.
     */
    private fun onError(error: String, e: Throwable?) {
        onComplete.onError(e ?: RuntimeException(error))
    }
}

fun runAppHooks(
    activity: Activity,
    hooks: List<PluginManager.InitiatedPlugin>,
    onComplete: CompletionListener,
    postLaunch: Boolean,
) {
    // Only completion is forwarded here. The plugin's error callback is not used.
    val caller = PluginCaller { plug, done, _ ->
        val listener = plug.instance as ApplicationLoaderHookUpI

        if (postLaunch) {
            listener.executeOnApplicationReady(activity) { done() }
        } else {
            listener.executeOnStartup(activity) { done() }
        }
    }

    val hookName = if (postLaunch) StartupTracker.HOOK_TYPE_POST else StartupTracker.HOOK_TYPE_PRE
    val hook = ArrayDeque(hooks.map { callPlugin(it, caller, hookName) })
    HookExecutor(activity, hook, onComplete)
}

fun runConsent(
    activity: Activity,
    hooks: List<PluginManager.InitiatedPlugin>,
    onComplete: CompletionListener,
) {
    // Consent plugins report through IListener, whose completion and error both map onto the step
    // callbacks.
    val caller = PluginCaller { plug, done, onError ->
        val listener = plug.instance as IUserConsent
        listener.presentStartupNotice(activity, object: IUserConsent.IListener {
            override fun onComplete() = done()

            override fun onError(error: String, e: Throwable?) = onError.invoke(error, e)
        })
    }

    val hook = ArrayDeque(hooks.map { callPlugin(it, caller, StartupTracker.HOOK_TYPE_POST) })
    HookExecutor(activity, hook, onComplete)
}

/**
 * Wraps one plugin call so that a start milestone is recorded before it runs. On success, an end
 * milestone carrying the elapsed milliseconds is recorded before the chain continues.
 */
private fun callPlugin(
    plug: PluginManager.InitiatedPlugin,
    caller: PluginCaller,
    hookName: String
): (() -> Unit, (String, Throwable?) -> Unit) -> Unit = { onComplete, onError ->
    val params = mapOf(
        StartupTracker.KEY_PLUGIN_ID to plug.plugin.identifier,
        StartupTracker.KEY_HOOK_TYPE to hookName
    )

    val now = System.currentTimeMillis()
    val onSuccess = {
        val endNow = System.currentTimeMillis()
        StartupTracker.onMilestone(
            StartupTracker.MILESTONE_HOOK_ENDED,
            params +
                    mapOf(
                        StartupTracker.KEY_HOOK_DURATION to (endNow - now).toString()
                    )
        )
        onComplete()
    }

    StartupTracker.onMilestone(
        StartupTracker.MILESTONE_HOOK_STARTED,
        params,
        now
    )

    caller.call(plug, onSuccess, onError)
}
