/*
 * Starts the app UI in steps, each run from the previous one's callback: app data loading, locale
 * setup, the hook and consent chain, then the React root. then() wraps each step's successor in a
 * CompletionListener that continues on the UI thread even when a step fails. showReactRoot builds
 * one ReactApplicationContext, wires the logging event emitters into it, creates the two packages'
 * modules and view managers and shares the context with ReactAnalyticsAgent. Once reactContext is
 * set, isReady reports true. onDestroy tears down what onCreate and showReactRoot made.
 */
package com.calletro.app

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import app.diagnostics.StartupTracker
import com.calletro.analytics.react.ReactAnalyticsAgent
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.plugin_manager.cmp.IUserConsent
import com.calletro.plugin_manager.hook.ApplicationLoaderHookUpI
import com.calletro.reactnative.APReactNativeBridgePackage
import com.calletro.ui.interfaces.IUILayerManager
import com.calletro.ui.loaders.AppDataLoader
import com.calletro.ui.quickbrick.QuickBrickPackage
import com.calletro.ui.quickbrick.listeners.OrientationListener
import com.calletro.ui.quickbrick.profiling.PerformanceOverlayView
import com.calletro.ui.utils.SessionTracker
import com.calletro.ui.utils.ThemePlugin
import com.calletro.ui.utils.runAppHooks
import com.calletro.ui.utils.runConsent
import com.calletro.util.APLogger
import com.calletro.util.LocaleUtil
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.events.RCTEventEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import loader.CompletionListener

/**
 * The launcher: loads the app data, sets the locale from its localizations, runs the plugins' pre-launch hooks, consent notices and
 * post-launch hooks in turn, then shows the React Native root with every module and view manager.
 * It is the UI layer that OrientationListener reports to.
 */
class MainActivity : AppCompatActivity(), IUILayerManager {

    /**
     * Null until showReactRoot runs; the setters are private, so only this class replaces the
     * context, modules and view managers.
     */
    var reactContext: ReactApplicationContext? = null
        private set
    var modules: List<NativeModule> = emptyList()
        private set
    var viewManagers: List<ViewManager<*, *>> = emptyList()
        private set

    /**
     * Kept so onDestroy can dispose it; a load that finishes after disposal no longer starts the
     * locale and hook chain.
     */
    private var loading: Disposable? = null
    private var overlay: PerformanceOverlayView? = null

    /**
     * The JS runtime's event emitters: with no JS engine in this host, each event is logged.
     */
    private val emitter = RCTDeviceEventEmitter { name, data ->
        APLogger.debug(TAG, "JS event $name", mapOf("data" to data))
    }
    private val viewEventEmitter = RCTEventEmitter { viewId, name, params ->
        APLogger.debug(TAG, "JS view event $name", mapOf("view" to viewId, "data" to params))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The tracker lives in the companion, so one instance observes every MainActivity created
        // in the process.
        lifecycle.addObserver(sessionTracker)
        OrientationListener(this, this)
        loading = AppDataLoader.initialize(this)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                LocaleUtil.initialize()
                runStartHooks()
            }
    }

    private fun runStartHooks() {
        // Plugins of all types, in enum order and then configuration order; the same list feeds
        // both filters.
        val plugins = Plugin.Type.values().flatMap { PluginManager.getInstance().getInitiatedPlugins(it) }
        val hooks = plugins.filter { it.instance is ApplicationLoaderHookUpI }
        val consents = plugins.filter { it.instance is IUserConsent }
        // The same hooks run twice, first with false and then with true, with the consent notices
        // between them.
        runAppHooks(this, hooks, then {
            runConsent(this, consents, then {
                runAppHooks(this, hooks, then { showReactRoot() }, true)
            })
        }, false)
    }

    /**
     * A failed hook or notice is logged and the start goes on. Hooks may finish on any thread, so
     * the next step runs on the UI thread.
     */
    private fun then(next: () -> Unit) = object : CompletionListener {
        override fun onComplete() = runOnUiThread(next)

        override fun onError(e: Throwable) {
            APLogger.error(TAG, "Start hook failed", e)
            runOnUiThread(next)
        }
    }

    private fun showReactRoot() {
        // Modules are created from this context after both emitters are registered on its catalyst
        // instance.
        val context = ReactApplicationContext(this)
        context.catalystInstance.registerModule(RCTDeviceEventEmitter::class.java, emitter)
        context.catalystInstance.registerModule(RCTEventEmitter::class.java, viewEventEmitter)
        val packages = listOf(APReactNativeBridgePackage(), QuickBrickPackage())
        // Each module is initialized as it is created; onDestroy invalidates every one.
        modules = packages.flatMap { it.createNativeModules(context) }.onEach { it.initialize() }
        viewManagers = packages.flatMap { it.createViewManagers(context) }
        ReactAnalyticsAgent.reactContext = context
        reactContext = context

        val rootView = ReactRootView(this)
        // The background is set only when a theme plugin exists and returns a colour.
        ThemePlugin.instance()?.getBackgroundColor()?.let(rootView::setBackgroundColor)
        setContentView(FrameLayout(this).apply { addView(rootView) })
        overlay = PerformanceOverlayView.create(context, rootView)
        StartupTracker.onMilestone(StartupTracker.MILESTONE_APP_PRESENTED)
    }

    override fun isReady() = reactContext != null

    override fun deviceOrientationChange(previous: Int, current: Int) {
        // Sends both orientation values as ints; here the emitter only logs them.
        emitter.emit("deviceOrientationChange", WritableNativeMap().apply { putInt("previous", previous); putInt("current", current) })
    }

    override fun onDestroy() {
        // Teardown runs before super.onDestroy: the load, the overlay, then each module.
        loading?.dispose()
        overlay?.release()
        modules.forEach { it.invalidate() }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "MainActivity"
        private val sessionTracker = SessionTracker()
    }
}
