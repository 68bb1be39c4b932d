package com.calletro.app

import android.os.Looper
import app.diagnostics.StartupTracker
import com.calletro.eventbus.EventBus
import com.calletro.eventbus.Subscribe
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

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val server = MockWebServer()

    /** Serves the file server's sample files, as the start command's nginx does. */
    private fun serveSampleFiles() = server.apply {
        setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                File("stubs/fileserver/files" + request.path).takeIf { it.isFile }
                    ?.let { MockResponse().setBody(it.readText()).setHeader("ETag", "\"${it.length()}\"") }
                    ?: MockResponse().setResponseCode(404)
        })
        start(8099)
    }

    @After
    fun tearDown() = server.shutdown()

    class Milestones {
        val ids = mutableListOf<String>()
        @Subscribe fun on(milestone: StartupTracker.Milestone) { ids += milestone.milestoneId }
    }

    @Test
    fun startingTheAppLoadsItsFilesRunsTheHooksAndShowsTheReactRoot() {
        serveSampleFiles()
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
        assertTrue(paths.containsAll(listOf("/remote_configurations/remote_configurations.json",
            "/plugin_configurations/plugin_configurations.json", "/layouts/home.json",
            "/layouts/home/cell_styles.json", "/layouts/home/presets_mapping.json", "/pipes/endpoints.json")))
        // AdvertisingId's pre- and post-launch hooks ran around the consent notices.
        assertEquals(listOf("hook_started", "hook_ended", "hook_started", "hook_ended", "app_presented"), milestones.ids)
        assertEquals(setOf("PluginBridge", "PushBridge", "SessionStorageBridge", "LocalStorageBridge", "PluginsManagerBridge",
            "OfflineAssetsBridge", "ReactNativeEventBusBridge", "AppLoaderBridge", "ProfilerBridge", "CalletroIAPBridge"),
            activity.modules.map { it.name }.toSet())
        assertEquals(listOf("ChildrenFocusDeactivatorView", "QuickBrickDefaultPlayerView"), activity.viewManagers.map(ViewManager<*, *>::getName))
        assertTrue(activity.isReady())
    }
}
