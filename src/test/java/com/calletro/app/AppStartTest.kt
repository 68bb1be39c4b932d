package com.calletro.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.view.ViewGroup
import app.diagnostics.StartupTracker
import com.calletro.eventbus.EventBus
import com.calletro.eventbus.Subscribe
import com.calletro.plugin_manager.hook.ApplicationLoaderHookUpI
import com.calletro.plugin_manager.hook.HookListener
import com.calletro.ui.quickbrick.modules.ReactNativeAppLoaderBridge
import com.facebook.react.bridge.Promise
import com.facebook.react.uimanager.ViewManager
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val server = MockWebServer()

    /** Serves the file server's sample files, as the start command's nginx does, or [files] for their paths. */
    private fun serveSampleFiles(files: Map<String, String> = emptyMap()) = server.apply {
        setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                (files[request.path] ?: File("stubs/fileserver/files" + request.path).takeIf { it.isFile }?.readText())
                    ?.let { MockResponse().setBody(it).setHeader("ETag", "\"${it.length}\"") }
                    ?: MockResponse().setResponseCode(404)
        })
        start(8099)
    }

    /** A plugin whose launch hooks finish on a worker thread. */
    class WorkerThreadHook : ApplicationLoaderHookUpI {
        override fun executeOnApplicationReady(context: Context, listener: HookListener) = Thread(listener::onHookFinished).start()
        override fun executeOnStartup(context: Context, listener: HookListener) = Thread(listener::onHookFinished).start()
    }

    @After
    fun tearDown() = server.shutdown()

    class Milestones {
        val ids = mutableListOf<String>()
        @Subscribe fun on(milestone: StartupTracker.Milestone) { ids += milestone.milestoneId }
    }

    @Test
    @Config(qualifiers = "de-rAT")
    fun startingTheAppLoadsItsFilesRunsTheHooksAndShowsTheReactRoot() {
        val sample = { path: String -> File("stubs/fileserver/files$path").readText() }
        serveSampleFiles(mapOf(
            REMOTE_CONFIGURATION to sample(REMOTE_CONFIGURATION).replace("\"en\": {}, \"he\": {}", "\"de\": {}, \"de-AT\": {}, \"fr\": {}"),
            PLUGIN_CONFIGURATION to sample(PLUGIN_CONFIGURATION).trimEnd().removeSuffix("]") +
                ",{\"identifier\": \"worker\", \"class_name\": \"${WorkerThreadHook::class.java.name}\"}]"))
        val milestones = Milestones()
        EventBus.objectsRegistry.subscribeObject(milestones, scheduler = Schedulers.trampoline())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val deadline = System.currentTimeMillis() + 20_000
        while (activity.reactContext == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        EventBus.objectsRegistry.unsubscribeObject(milestones)

        val paths = (1..server.requestCount).map { server.takeRequest().path }
        assertTrue(paths.containsAll(listOf(REMOTE_CONFIGURATION, PLUGIN_CONFIGURATION, "/layouts/home.json",
            "/layouts/home/cell_styles.json", "/layouts/home/presets_mapping.json", "/pipes/endpoints.json")))
        // AdvertisingId's and the worker's pre- and post-launch hooks ran around the consent notices.
        assertEquals(List(4) { listOf("hook_started", "hook_ended") }.flatten() + "app_presented", milestones.ids)
        // The locale was set from the loaded localizations; the root shows the theme's colour.
        assertEquals("de-AT", CustomApplication.getUILanguage())
        val root = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0)
        assertEquals(Color.parseColor("#101820"), (root.background as ColorDrawable).color)
        assertEquals(setOf("PluginBridge", "PushBridge", "SessionStorageBridge", "LocalStorageBridge", "PluginsManagerBridge",
            "OfflineAssetsBridge", "ReactNativeEventBusBridge", "AppLoaderBridge", "ProfilerBridge", "CalletroIAPBridge"),
            activity.modules.map { it.name }.toSet())
        assertEquals(listOf("ChildrenFocusDeactivatorView", "QuickBrickDefaultPlayerView"), activity.viewManagers.map(ViewManager<*, *>::getName))
        assertTrue(activity.isReady())

        // Offline, JS gets at once the pipes endpoints that the start cached.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        var endpoints: Any? = null
        activity.modules.filterIsInstance<ReactNativeAppLoaderBridge>().single().getFile("pipesEndpoints", null, object : Promise {
            override fun resolve(value: Any?) { endpoints = value }
            override fun reject(code: String, message: String) { endpoints = code }
            override fun reject(code: String, message: String, throwable: Throwable?) = reject(code, message)
            override fun reject(throwable: Throwable) = reject("", "")
        })
        assertEquals(sample("/pipes/endpoints.json"), endpoints)
    }

    companion object {
        private const val REMOTE_CONFIGURATION = "/remote_configurations/remote_configurations.json"
        private const val PLUGIN_CONFIGURATION = "/plugin_configurations/plugin_configurations.json"
    }
}
