/*
 * Robolectric tests of analytics: the event mapper's rules, the React agent that sends mapped
 * events to JS, the session tracker, general parameters, component wiring, the purchase adapter
 * and the numeric parameter getters. setUp points the React agent at a context whose device event
 * emitter records every emitted event into events, and installs a remote plugin config whose only
 * rule renames play to play_start and fills platform from the context. Assertions on events
 * therefore show exactly what reached JS and in which order.
 */
package com.calletro.analytics

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.calletro.analytics.adapters.AnalyticsPurchaseAdapter
import com.calletro.analytics.adapters.ParamsGetters
import com.calletro.analytics.mapper.AnalyticsEvent
import com.calletro.analytics.react.ReactAnalyticsAgent
import com.calletro.di.component.ComponentProvider
import com.calletro.identityservice.UUIDUtil
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.ui.utils.SessionTracker
import com.calletro.util.AppContext
import com.calletro.util.OSUtil
import com.calletro.util.server.ConnectionManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.TreeMap

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each entry is an emitted event name with its data converted to a map.
     */
    private val events = mutableListOf<Pair<String, Any?>>()

    @Before
    fun setUp() {
        AppContext.set(app)
        ReactAnalyticsAgent.reactContext = ReactApplicationContext(app).apply {
            catalystInstance.registerModule(RCTDeviceEventEmitter::class.java,
                RCTDeviceEventEmitter { name, data -> events += name to (data as WritableNativeMap).toHashMap() })
        }
        PluginManager.getInstance().setRemotePluginConfiguration("""[{"identifier":"rn",
            "class_name":"${ReactAnalyticsAgent::class.java.name}","configuration":{"mapper":{"rules":[
            {"event":"play","rename":"play_start","params":{"platform":{"source":"ctx/platform"}}}]}}}]""")
    }

    /**
     * The shape the agent emits: the event name and its data, null for an event sent without
     * parameters.
     */
    private fun emitted(event: String, data: Map<String, String>?) = "analytics:rn:logEvent" to mapOf("event" to event, "data" to data)

    @Test
    fun mapperAppliesTheFirstMatchingRule() {
        // Session value user in namespace st and local value ver feed the ctx/st.user and ctx/ver
        // sources below.
        SessionStorage.set("user", "u1", "st")
        LocalStorage.set("ver", "v2")
        val mapper = ReactAnalyticsAgent().apply {
            setPluginConfigurationParams(mapOf("mapper" to JsonParser.parseString("""{"strategy":"blockUnlisted","rules":[
                {"event":"drop","ignore":true},
                {"regex":"screen_(.+)","rename":"view_$1","excludeParams":["secret"],"strategy":"warnUnlisted","params":{
                  "title":{"source":"name"},"user":{"source":"ctx/st.user"},"ver":{"source":"ctx/ver"},
                  "plan":{"source":"analyticsCustomProperties/plan"},"gone":{"source":"ctx/st.none"}}},
                {"regex":"screen_.*","rename":"never"},
                {"event":"buy","strategy":"blockUnlisted","params":{"price":{}}},
                {"event":"open"}]}""")))
        }.mapper
        // Rules are tried in order: the ignore rule drops the event and map returns null.
        assertNull(mapper.map(AnalyticsEvent("drop", mapOf("a" to "1"))))
        // The first regex rule wins over the later screen_ rule: $1 gives view_home, secret is
        // excluded, source params name and analyticsCustomProperties are replaced by their
        // targets, plan is read from the JSON string, gone is left out because ctx/st.none has no
        // value, and extra survives because this rule warns instead of blocking.
        assertEquals(AnalyticsEvent("view_home", mapOf("title" to "Home", "user" to "u1", "ver" to "v2", "plan" to "gold", "extra" to "e")),
            mapper.map(AnalyticsEvent("screen_home", mapOf("name" to "Home", "secret" to "s", "extra" to "e",
                "analyticsCustomProperties" to """{"plan":"gold"}"""))))
        // Under blockUnlisted only the listed price survives, and a param spec with no source
        // keeps the event's own value.
        assertEquals(AnalyticsEvent("buy", mapOf("price" to "1")), mapper.map(AnalyticsEvent("buy", mapOf("price" to "1", "other" to "x"))))
        // A rule naming no params passes the event through unchanged.
        assertEquals(AnalyticsEvent("open", mapOf("a" to "1")), mapper.map(AnalyticsEvent("open", mapOf("a" to "1"))))
        // An event no rule matches is dropped under the global blockUnlisted strategy.
        assertNull(mapper.map(AnalyticsEvent("unlisted", null)))
    }

    @Test
    fun reactAgentEmitsMappedEventsToJsUntilDisabled() {
        AnalyticsAgentUtil.getInstance().setToastLevel(AnalyticsAgentUtil.ToastLevel.eventsWithParams)
        // Toasts follow the level at the time of each call, so only play shows one, with its
        // renamed event and mapped params.
        AnalyticsAgentUtil.logEvent("play")
        AnalyticsAgentUtil.getInstance().setToastLevel(AnalyticsAgentUtil.ToastLevel.none)
        AnalyticsAgentUtil.logEvent("launch_app")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("play_start {platform=tv}", ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowToast.shownToastCount())
        // launch_app matches no rule in the remote config and is still emitted, with null data.
        assertEquals(listOf(emitted("play_start", mapOf("platform" to "tv")), emitted("launch_app", null)), events)

        val agent = PluginManager.getInstance().getInitiatedPlugins(Plugin.Type.GENERAL)[0].instance as ReactAnalyticsAgent
        // After disabling, neither direct calls on the agent nor AnalyticsAgentUtil add events.
        PluginManager.getInstance().disablePlugin("rn")
        agent.logEvent("launch_app")
        agent.logEvent("play", TreeMap(mapOf("a" to "1")))
        AnalyticsAgentUtil.logEvent("launch_app")
        assertEquals(2, events.size)
    }

    @Test
    fun sessionTrackerStartsANewSessionAfterHalfAnHourInTheBackground() {
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override fun getLifecycle(): Lifecycle = registry
        }
        val tracker = SessionTracker()
        owner.registry.addObserver(tracker)
        SessionStorage.set("session_id", "s1")
        // It reads the real clock: the pause time is moved back instead.
        val pausedAt = SessionTracker::class.java.getDeclaredField("pausedAt").apply { isAccessible = true }
        // Pause, shift the recorded pause time back by the given minutes, then resume.
        fun backgroundFor(minutes: Long) {
            owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            pausedAt.setLong(tracker, pausedAt.getLong(tracker) - minutes * 60_000)
            owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        }
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        // 29 minutes keeps s1 and emits nothing; 31 minutes replaces the session id and emits
        // launch_app.
        backgroundFor(29)
        assertEquals("s1", SessionStorage.get("session_id"))
        assertTrue(events.isEmpty())
        backgroundFor(31)
        assertNotEquals("s1", SessionStorage.get("session_id"))
        assertEquals(listOf(emitted("launch_app", null)), events)
    }

    @Test
    fun generalParametersTakeThePlatformOfTheStartAndTheLayoutIdFromTheSessionBeforeTheSetting() {
        // With no layout id in the session, layout_id is home; once the session holds kids, that
        // value wins.
        SessionStorage.set("rivers_configuration_id", null)
        assertEquals(mapOf("version" to OSUtil.getZappAppVersion(), "build_number" to OSUtil.getAppVersionCode(app).toString(),
            "bundle_id" to app.packageName, "sdk_version" to "9.2.6", "quickbrick_version" to "1.0.0",
            "uuid" to UUIDUtil.getUUID(), "layout_id" to "home", "zapp_platform" to "tv"), Utility.getGeneralParameters())
        SessionStorage.set("rivers_configuration_id", "kids")
        assertEquals("kids", Utility.getGeneralParameters()["layout_id"])
    }

    @Test
    fun componentProviderHandsBothClientsToConnectionManagerAndOneStorageToTheAgents() {
        // Clearing the singleton makes getInstance build fresh components.
        ComponentProvider.instance = null
        val components = ComponentProvider.getInstance().applicationComponent
        assertSame(components.getCalletro2Client(), ConnectionManager.calletro2Client)
        assertSame(components.getGeneralHttpClient(), ConnectionManager.generalHttpClient)
        // The two clients wrap distinct HTTP clients.
        assertNotEquals(ConnectionManager.calletro2Client.client, ConnectionManager.generalHttpClient.client)
        // Two agents share one storage instance.
        assertSame(ReactAnalyticsAgent().storage, ReactAnalyticsAgent().storage)
    }

    @Test
    fun purchaseAdapterRoutesThePurchaseEventsOnly() {
        val calls = mutableListOf<String>()
        val adapter = object : AnalyticsPurchaseAdapter() {
            override fun onPurchaseTriggered(params: Map<String, String>) { calls += "triggered $params" }
            override fun onPurchaseSuccess(params: Map<String, String>) { calls += "success $params" }
            override fun onPurchaseCanceled(params: Map<String, String>) { calls += "canceled $params" }
            override fun onPurchaseFailed(params: Map<String, String>) { calls += "failed $params" }
        }
        val params = TreeMap(mapOf("purchase_id" to "p1"))
        // Every purchase event routes, and calls shows the four handlers invoked in the enum's
        // order.
        for (event in AnalyticsPurchaseAdapter.AnalyticsEvents.values()) assertTrue(adapter.routeEvent(event.value, params))
        assertFalse(adapter.routeEvent("launch_app", params))
        assertFalse(adapter.routeEvent(null, params))
        // Timed starts and ends are not routed, even for a purchase event.
        assertFalse(adapter.routeTimedEventStart("purchase_success", params))
        assertFalse(adapter.routeTimedEventEnd("purchase_success", params))
        assertEquals(listOf("triggered", "success", "canceled", "failed").map { "$it {purchase_id=p1}" }, calls)
    }

    @Test
    fun paramsGettersReadNumbersAndNumericStrings() {
        val params = mapOf("a" to "3.9", "b" to 7L, "c" to 2.5, "d" to true)
        // "3.9" and 2.5 are truncated toward zero, not rounded.
        assertEquals(3, ParamsGetters.getInt(params, "a"))
        assertEquals(2, ParamsGetters.getInt(params, "c"))
        assertEquals(7L, ParamsGetters.getLong(params, "b"))
        assertEquals(3L, ParamsGetters.getLong(params, "a"))
        // A boolean, a missing key or a null map all give null.
        assertNull(ParamsGetters.getInt(params, "d"))
        assertNull(ParamsGetters.getLong(params, "missing"))
        assertNull(ParamsGetters.getInt(null, "a"))
        // A numeric string past the Int range still reads as a Long.
        assertEquals(1700000000123L, ParamsGetters.getLong(mapOf("n" to "1700000000123"), "n"))
        // 2^53 + 1 has no exact double, so an exact result shows the string is read without going
        // through a double; 16777217, which is 2^24 + 1, checks the same for float.
        assertEquals(9007199254740993L, ParamsGetters.getLong(mapOf("n" to "9007199254740993"), "n"))
        assertEquals(16777217, ParamsGetters.getInt(mapOf("n" to "16777217"), "n"))
    }
}
