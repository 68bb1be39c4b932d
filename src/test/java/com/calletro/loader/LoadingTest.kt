/*
 * Tests DataLoader.initialize with a LayoutLoader against a MockWebServer on port 8099. The server
 * serves the sample files, and a test can override any path through the files map. The server
 * answers with ETags and with 304 for a matching If-None-Match, so a second load revalidates
 * against the cache. Each test runs a load, then checks what reached AppData, PluginManager,
 * LocalStorage and LoaderCache, and what the app loader bridge hands to JS. The bridge is called
 * through js, which waits on a latch for the promise to settle.
 */
package com.calletro.loader

import android.net.ConnectivityManager
import com.calletro.plugin_manager.PluginManager
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.ui.loaders.AppDataLoader
import com.calletro.ui.quickbrick.modules.ReactNativeAppLoaderBridge
import com.calletro.util.AppData
import com.calletro.util.server.ConnectionManager
import com.calletro.util.server.GeneralOkHttpWrapper
import com.calletro.util.server.OkHttpWrapper
import com.calletro.zapp.quickbrick.loader.DataLoader
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LoadingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val files = HashMap<String, String>() // a test's own files, over the sample files
    /**
     * Lazy, so the bridge is built on first use, after setUp has run.
     */
    private val bridge by lazy { ReactNativeAppLoaderBridge(ReactApplicationContext(app)) }
    /**
     * A marker that tells a rejection apart from a null resolve.
     */
    private object Rejected

    @Before
    fun setUp() {
        // Clears the default session namespace so that values left by an earlier test are not
        // read.
        SessionStorage.removeNamespace(SessionStorage.DEFAULT_NAMESPACE)
        ConnectionManager.init(OkHttpWrapper(OkHttpClient()), GeneralOkHttpWrapper(OkHttpClient()))
        // The file server's sample files, with ETag and 304 as nginx answers them.
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // An override in files wins over the sample file; a path with neither gets a 404.
                val body = files[request.path] ?: File("stubs/fileserver/files" + request.path)
                    .takeIf { it.isFile }?.readText() ?: return MockResponse().setResponseCode(404)
                // The tag is the body's hashCode in quotes. An unchanged body gives the same tag,
                // so a request that sends it back gets a 304 with no body.
                val etag = "\"${body.hashCode()}\""
                return if (request.getHeader("If-None-Match") == etag) MockResponse().setResponseCode(304)
                else MockResponse().setBody(body).setHeader("ETag", etag)
            }
        })
        server.start(8099) // the port of the settings' remoteFilesBaseUrl
    }

    @After
    fun tearDown() = server.shutdown()

    private fun sample(path: String) = File("stubs/fileserver/files/$path").readText()
    /**
     * blockingAwait waits for completion and rethrows any error, so a failed load fails the test.
     */
    private fun load() = DataLoader.initialize(app, AppDataLoader.LayoutLoader()).blockingAwait()
    /**
     * null when the key has no cached entry.
     */
    private fun cached(key: String) = LoaderCache.default.getCached(key)?.value

    /** Calls a bridge method as JS does; the resolved value, or Rejected. */
    private fun js(call: (Promise) -> Unit): Any? {
        // If the promise does not settle within 10 seconds, await just returns and null comes
        // back.
        var result: Any? = null
        val done = CountDownLatch(1)
        call(object : Promise {
            override fun resolve(value: Any?) { result = value; done.countDown() }
            override fun reject(code: String, message: String) { result = Rejected; done.countDown() }
            override fun reject(code: String, message: String, throwable: Throwable?) = reject(code, message)
            override fun reject(throwable: Throwable) = reject("", "")
        })
        done.await(10, TimeUnit.SECONDS)
        return result
    }

    @Test
    fun initializeLoadsConfigurationsAndCachesTheDefaultLayoutThenRevalidates() {
        load()
        assertEquals(sample("remote_configurations/remote_configurations.json"), AppData.getRemoteConfigurationJson())
        assertEquals(listOf("en", "he"), AppData.getAvailableLocalizations())
        assertEquals(sample("plugin_configurations/plugin_configurations.json"), PluginManager.getInstance().configurationsJson)
        assertNotNull(PluginManager.getInstance().getPlugin("default_theme"))
        assertEquals("home", LocalStorage.get("default_layout_id"))
        val files = mapOf(AppDataLoader.CACHE_KEY_LAYOUT to "layouts/home.json",
            AppDataLoader.CACHE_KEY_CELL_STYLES to "layouts/home/cell_styles.json",
            AppDataLoader.CACHE_KEY_PRESETS_MAPPING to "layouts/home/presets_mapping.json",
            AppDataLoader.CACHE_KEY_ENDPOINTS to "pipes/endpoints.json")
        files.forEach { (key, path) -> assertEquals(sample(path), cached(key)) }

        // The next start revalidates every file and takes the 304 answers from the cache.
        repeat(6) { server.takeRequest() }
        // Clearing it means the assertion below can only pass if the value is restored from the
        // cache behind a 304.
        AppData.setRemoteConfigurationJson(null)
        load()
        // Twelve requests in all: six for each load.
        assertEquals(12, server.requestCount)
        repeat(6) { assertNotNull(server.takeRequest().getHeader("If-None-Match")) }
        assertEquals(sample("remote_configurations/remote_configurations.json"), AppData.getRemoteConfigurationJson())
        files.forEach { (key, path) -> assertEquals(sample(path), cached(key)) }
    }

    @Test
    fun backCompatLoadsTheLayoutOfTheDefaultNameWhenNoIdIsSet() {
        // A remote configuration with only an en localization; layout.json gives the layout's id
        // as home.
        files["/remote_configurations/remote_configurations.json"] = """{"localizations": {"en": {}}}"""
        files["/layouts/layout.json"] = """{"id": "home", "screens": [{"ui_components": []}]}"""
        load()
        assertEquals("home", LocalStorage.get("default_layout_id"))
        assertEquals(files["/layouts/layout.json"], cached(AppDataLoader.CACHE_KEY_LAYOUT))
        assertEquals(sample("layouts/home/cell_styles.json"), cached(AppDataLoader.CACHE_KEY_CELL_STYLES))
        // No super component: no presets mapping is fetched, JS gets "{}".
        assertEquals("{}", js { bridge.getFile("presetsMapping", null, it) })
        // This counts every request made by the load and the getFile call.
        assertEquals(5, server.requestCount)
    }

    @Test
    fun javaScriptGetsEachFileTypeOnlineAndOfflineFromTheCache() {
        load()
        // The type is passed as the assertion message, so a failure names the file type.
        mapOf("layout" to "layouts/home.json", "cellStyles" to "layouts/home/cell_styles.json",
            "presetsMapping" to "layouts/home/presets_mapping.json", "pipesEndpoints" to "pipes/endpoints.json",
            "pluginConfigurations" to "plugin_configurations/plugin_configurations.json",
            "remoteConfigurations" to "remote_configurations/remote_configurations.json",
        ).forEach { (type, path) -> assertEquals(type, sample(path), js { bridge.getFile(type, null, it) }) }
        // styles resolves to "{}", while fonts is rejected.
        assertEquals("{}", js { bridge.getFile("styles", null, it) })
        assertEquals(Rejected, js { bridge.getFile("fonts", null, it) })

        // Offline: initialize completes at once without a request, JS gets the cached files.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val requests = server.requestCount
        // test() subscribes, and assertComplete passes only if the completable has already
        // completed.
        DataLoader.initialize(app, AppDataLoader.LayoutLoader()).test().assertComplete()
        assertEquals(sample("pipes/endpoints.json"), js { bridge.getFile("pipesEndpoints", null, it) })
        // No request reached the server while offline.
        assertEquals(requests, server.requestCount)
    }

    @Test
    fun switchLayoutFetchesTheFilesThenRecordsTheIdAndRejectsWithoutRecording() {
        load()
        // These are added after the load; kids gets only a layout and cell styles.
        files["/layouts/kids.json"] = """{"id": "kids", "screens": []}"""
        files["/layouts/kids/cell_styles.json"] = "{}"
        assertEquals("home", js { bridge.getCurrentLayoutId(it) })
        assertEquals(true, js { bridge.switchLayout("kids", null, it) })
        assertEquals("kids", js { bridge.getCurrentLayoutId(it) })
        // Switching changes the current id but not the default, which stays home.
        assertEquals("home", js { bridge.getDefaultLayoutId(it) })
        // The layout cache key now names another URL: home's entry is dropped, kids' is answered.
        assertEquals(files["/layouts/kids.json"], js { bridge.getFile("layout", null, it) })

        // gone has no layout on the server (a 404), so the switch is rejected and the current id
        // stays kids.
        assertEquals(Rejected, js { bridge.switchLayout("gone", null, it) })
        assertEquals("kids", js { bridge.getCurrentLayoutId(it) })
        // After the rejected switch, the layout cache key has no entry.
        assertNull(cached(AppDataLoader.CACHE_KEY_LAYOUT))
    }
}
