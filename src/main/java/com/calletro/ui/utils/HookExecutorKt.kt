@file:JvmName("HookExecutorKt")

package com.calletro.ui.utils

import android.app.Activity
import com.calletro.plugin_manager.PluginManager
import com.calletro.plugin_manager.cmp.IUserConsent
import com.calletro.plugin_manager.hook.ApplicationLoaderHookUpI
import app.diagnostics.StartupTracker
import hooks.PluginCaller
import java.util.ArrayDeque
import loader.CompletionListener

fun runAppHooks(
    activity: Activity,
    hooks: List<PluginManager.InitiatedPlugin>,
    onComplete: CompletionListener,
    postLaunch: Boolean,
) {
    // The plugin instance is cast without a check, so every plugin passed in must implement
    // ApplicationLoaderHookUpI.
    val caller = PluginCaller { plug, onComplete2, _ ->
        val listener = plug.instance as ApplicationLoaderHookUpI

        // postLaunch picks the application-ready callback; otherwise the startup callback runs.
        // The error callback is ignored, so these hooks can only complete.
        if (postLaunch) {
            listener.executeOnApplicationReady(activity) { onComplete2() }
        } else {
            listener.executeOnStartup(activity) { onComplete2() }
        }
    }

    val hookName = if (postLaunch) "post" else "pre"
    // Queue order follows the list order, which is the order the hooks run.
    val hook = ArrayDeque(hooks.map { callPlugin(it, caller, hookName) })
    HookExecutor(activity, hook, onComplete)
}

fun runConsent(
    activity: Activity,
    hooks: List<PluginManager.InitiatedPlugin>,
    onComplete: CompletionListener,
) {
    // Every plugin must implement IUserConsent, and consent errors are forwarded so they stop the
    // chain.
    val caller = PluginCaller { plug, onComplete2, onError ->
        val listener = plug.instance as IUserConsent
        listener.presentStartupNotice(activity, object: IUserConsent.IListener {
            override fun onComplete() = onComplete2()

            override fun onError(error: String, e: Throwable?) = onError.invoke(error, e)
        })
    }

    // Consent notices are tracked under the "post" hook type.
    val hook = ArrayDeque(hooks.map { callPlugin(it, caller, "post") })
    HookExecutor(activity, hook, onComplete)
}

/**
 * Wraps a plugin call so "hook_started" and "hook_ended" milestones are recorded around it. The
 * duration is measured from the start timestamp, so one that starts at 1000 and ends at 1250
 * reports "250". On error no end milestone is sent.
 */
private fun callPlugin(
    plug: PluginManager.InitiatedPlugin,
    caller: PluginCaller,
    hookName: String
): (() -> Unit, (String, Throwable?) -> Unit) -> Unit = { onComplete, onError ->
    val params = mapOf(
        "plugin_id" to plug.plugin.identifier,
        "hook_type" to hookName
    )

    val now = System.currentTimeMillis()
    val onSuccess = {
        val endNow = System.currentTimeMillis()
        StartupTracker.onMilestone(
            "hook_ended",
            params +
                    mapOf(
                        "hook_duration" to (endNow - now).toString()
                    )
        )
        onComplete()
    }

    StartupTracker.onMilestone(
        "hook_started",
        params,
        now
    )

    caller.call(plug, onSuccess, onError)
}
