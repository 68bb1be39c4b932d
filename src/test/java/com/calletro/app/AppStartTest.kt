/*
 * Starts the app against a MockWebServer that serves the sample files, and checks what the start
 * did. The remote configuration's localizations are swapped, and a plugin whose hooks finish on
 * worker threads is appended. A subscriber on the event bus records StartupTracker milestones
 * during the start only. The test then checks which paths were requested, the order of the
 * milestones, the UI language picked for a de-AT device, the root's background colour, the
 * registered module and view manager names, and readiness. Last, going offline must still give JS
 * the cached pipes endpoints.
 */
package com.calletro.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.view.ViewGroup
import app.diagnostics.StartupTracker
import com.calletro.eventbus.EventBus
import com.calletro.eventbus.Subscribe
import com.calletro.plugin_manager.hook.ApplicationLoaderHookUpI
import com.calletro.plugin_manager.hook.HookListener
import com.calletro.reactnative.settle
import com.calletro.ui.quickbrick.modules.ReactNativeAppLoaderBridge
import com.facebook.react.uimanager.ViewManager
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val server = MockWebServer()

    /** A plugin whose launch hooks finish on a worker thread. */
    class WorkerThreadHook : ApplicationLoaderHookUpI {
        // Each hook reports completion from a new thread, not from the calling thread, so the
        // start has to handle a completion that arrives off the main thread.
        override fun executeOnApplicationReady(context: Context, listener: HookListener) = Thread(listener::onHookFinished).start()
        override fun executeOnStartup(context: Context, listener: HookListener) = Thread(listener::onHookFinished).start()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Holds the milestone ids in the order they were delivered.
     */
    class Milestones {
        val ids = mutableListOf<String>()
        @Subscribe fun on(milestone: StartupTracker.Milestone) { ids += milestone.milestoneId }
    }

    @Test
    @Config(qualifiers = "de-rAT")
    fun startingTheAppLoadsItsFilesRunsTheHooksAndShowsTheReactRoot() {
        val sample = { path: String -> File("stubs/fileserver/files$path").readText() }
        val milestones = Milestones()
        // The trampoline scheduler runs delivery on the publishing thread at once, so ids follow
        // the order of publishing.
        EventBus.objectsRegistry.subscribeObject(milestones, scheduler = Schedulers.trampoline())
        // The replace takes effect only if the sample contains exactly "en": {}, "he": {};
        // otherwise the localizations stay as they are. The plugin list loses its closing bracket,
        // and the worker entry, named by its class, is appended.
        val activity = startApp(server, mapOf(
            REMOTE_CONFIGURATION to sample(REMOTE_CONFIGURATION).replace("\"en\": {}, \"he\": {}", "\"de\": {}, \"de-AT\": {}, \"fr\": {}"),
            PLUGIN_CONFIGURATION to sample(PLUGIN_CONFIGURATION).trimEnd().removeSuffix("]") +
                ",{\"identifier\": \"worker\", \"class_name\": \"${WorkerThreadHook::class.java.name}\"}]"))
        EventBus.objectsRegistry.unsubscribeObject(milestones)

        // Drains every recorded request. containsAll ignores their order and any extra requests.
        val paths = (1..server.requestCount).map { server.takeRequest().path }
        assertTrue(paths.containsAll(listOf(REMOTE_CONFIGURATION, PLUGIN_CONFIGURATION, "/layouts/home.json",
            "/layouts/home/cell_styles.json", "/layouts/home/presets_mapping.json", "/pipes/endpoints.json")))
        // AdvertisingId's and the worker's pre- and post-launch hooks ran around the consent notices.
        assertEquals(List(4) { listOf("hook_started", "hook_ended") }.flatten() + "app_presented", milestones.ids)
        // The locale was set from the loaded localizations; the root shows the theme's colour.
        assertEquals("de-AT", CustomApplication.getUILanguage())
        // The root is the first child of the first child of the content frame.
        val root = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0)
        assertEquals(Color.parseColor("#101820"), (root.background as ColorDrawable).color)
        assertEquals(setOf("PluginBridge", "PushBridge", "SessionStorageBridge", "LocalStorageBridge", "PluginsManagerBridge",
            "OfflineAssetsBridge", "ReactNativeEventBusBridge", "AppLoaderBridge", "ProfilerBridge", "CalletroIAPBridge"),
            activity.modules.map { it.name }.toSet())
        assertEquals(listOf("ChildrenFocusDeactivatorView", "QuickBrickDefaultPlayerView"), activity.viewManagers.map(ViewManager<*, *>::getName))
        assertTrue(activity.isReady())

        // Offline, JS gets at once the pipes endpoints that the start cached.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val files = activity.modules.filterIsInstance<ReactNativeAppLoaderBridge>().single()
        assertEquals(sample("/pipes/endpoints.json"), settle { files.getFile("pipesEndpoints", null, it) })
    }

    companion object {
        /**
         * These are request paths on the server and also keys into startApp's override map.
         */
        private const val REMOTE_CONFIGURATION = "/remote_configurations/remote_configurations.json"
        private const val PLUGIN_CONFIGURATION = "/plugin_configurations/plugin_configurations.json"
    }
}
