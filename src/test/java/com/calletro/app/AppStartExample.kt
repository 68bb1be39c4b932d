/*
 * Starts the main activity under Robolectric, waits for its React context, then drives each native
 * bridge module in turn through promise callbacks, the way the JavaScript bundle would, and prints
 * how each call settled. An XRay sink echoes what the app emits towards JS and the storage
 * console's answers, so those lines appear between the calls that caused them. Each call pumps the
 * main looper until its promise settles or 20 seconds pass, so the calls run strictly in the order
 * written. Every printed line is also collected and written to a text file when the run ends.
 */
package com.calletro.app

import android.os.Looper
import app.diagnostics.Profiler
import com.calletro.debugging.ConsoleCommands
import com.calletro.quickbrickplayerplugin.react.QuickBrickDefaultPlayerViewManager
import com.calletro.reactnative.ReactNativeEventBusBridge
import com.calletro.reactnative.ReactNativeLocalStorageBridge
import com.calletro.reactnative.ReactNativePluginManagerBridge
import com.calletro.reactnative.ReactNativePushBridge
import com.calletro.ui.quickbrick.modules.ReactNativeAppLoaderBridge
import com.calletro.ui.quickbrick.modules.ReactNativeProfilerBridge
import com.calletro.xray.core.Event
import com.calletro.xray.core.ISink
import com.calletro.xray.core.XRay
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.uimanager.ThemedReactContext
import iap.bridge.CalletroIAPBridge
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start example (run by start.sh, not by the test suite): the app starts under
 * Robolectric against the loopback file server, then this plays JavaScript's part, calling the
 * bridge methods as the JS bundle would, and prints what comes back (also to
 * target/start-example.txt).
 */
@RunWith(RobolectricTestRunner::class)
class AppStartExample {
    /**
     * Collects every line printed by say; its whole contents are written to the file at the end of
     * run.
     */
    private val out = StringBuilder()

    /**
     * Prints the line and appends it with a newline, so the saved file matches the console output
     * line for line.
     */
    private fun say(line: String) {
        println(line)
        out.append(line).append('\n')
    }

    /**
     * Maps and arrays are converted to Java collections so that toString shows their entries. Any
     * other value, null included, is cut to its first 120 characters plus "...": a 200-character
     * string prints as 123 characters.
     */
    private fun show(value: Any?): String = when (value) {
        is ReadableMap -> value.toHashMap().toString()
        is ReadableArray -> value.toArrayList().toString()
        else -> value.toString().let { if (it.length > 120) it.take(120) + "..." else it }
    }

    /**
     * done is checked before each pass, so nothing is idled if it is already true. Each pass runs
     * the main looper's queued tasks, then sleeps 20 ms. Reaching the deadline just returns and
     * never fails. With done = { false } this becomes a fixed wait that still runs main-thread
     * work, e.g. one second for idleUntil(1).
     */
    private fun idleUntil(seconds: Long, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Calls a bridge method with a promise, as JS does, and prints how it settled. */
    private fun call(what: String, method: (Promise) -> Unit) {
        // The latch is counted down by resolve or by either reject path. await with a zero timeout
        // is a non-blocking check, so idleUntil keeps pumping the looper while the promise is
        // pending.
        val settled = CountDownLatch(1)
        method(object : Promise {
            override fun resolve(value: Any?) = say("$what -> ${show(value)}").also { settled.countDown() }
            override fun reject(code: String?, message: String?) = say("$what -> rejected $code: $message").also { settled.countDown() }
            // The throwable is dropped and the two-argument reject prints; reject(e) reports the
            // code "error" with the exception's message.
            override fun reject(code: String?, message: String?, e: Throwable?) = reject(code, message)
            override fun reject(e: Throwable?) = reject("error", e?.message)
        })
        // A promise still pending after 20 seconds leaves nothing printed for this call, and the
        // run goes on to the next call.
        idleUntil(20) { settled.await(0, TimeUnit.MILLISECONDS) }
    }

    /**
     * Echoes the command, then hands it to ConsoleCommands. Its answers reach the output only
     * through the sink's StorageCmdHandler case.
     */
    private fun console(line: String) {
        say("console: $line")
        ConsoleCommands.instance.handleLine(line)
    }

    /**
     * Strings become string entries and WritableNativeArray values become arrays. Any other value
     * is cast to WritableNativeMap, so a value of another type throws ClassCastException.
     */
    private fun map(vararg pairs: Pair<String, Any>) = WritableNativeMap().apply {
        pairs.forEach { (key, value) ->
            when (value) {
                is String -> putString(key, value)
                is WritableNativeArray -> putArray(key, value)
                else -> putMap(key, value as WritableNativeMap)
            }
        }
    }

    private fun array(vararg items: String) = WritableNativeArray().apply { items.forEach { pushString(it) } }

    @Test
    fun run() {
        // What the app sends to JS (events) and the console's answers reach X-ray's sinks.
        XRay.addSink(object : ISink {
            // Only these three kinds of events are printed; all others are ignored. For the JS
            // cases, the prefix is removed to leave the event's name, and only the "data" entry of
            // the event's data is shown.
            override fun log(event: Event) {
                when {
                    event.message.startsWith("JS view event ") ->
                        say("  JS player view receives ${event.message.removePrefix("JS view event ")}: ${show(event.data?.get("data"))}")
                    event.message.startsWith("JS event ") ->
                        say("  JS receives ${event.message.removePrefix("JS event ")}: ${show(event.data?.get("data"))}")
                    event.category == "StorageCmdHandler" -> say("  console: ${event.message} ${event.data ?: ""}")
                }
            }
        })
        // setup() takes the activity through its creation and resume; then the main looper is
        // pumped for up to 30 seconds until the React context exists.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil(30) { activity.reactContext != null }
        say("App started; the React root shows with modules ${activity.modules.map { it.name }}" +
            " and views ${activity.viewManagers.map { it.name }}")
        val modules = activity.modules

        // single() throws if the module list holds no AppLoaderBridge or more than one, and the
        // same holds for each lookup below.
        val files = modules.filterIsInstance<ReactNativeAppLoaderBridge>().single()
        call("AppLoaderBridge.getFile(remoteConfigurations)") { files.getFile("remoteConfigurations", null, it) }
        call("AppLoaderBridge.getDefaultLayoutId()") { files.getDefaultLayoutId(it) }
        call("AppLoaderBridge.switchLayout(home)") { files.switchLayout("home", null, it) }
        call("AppLoaderBridge.getCurrentLayoutId()") { files.getCurrentLayoutId(it) }

        val bus = modules.filterIsInstance<ReactNativeEventBusBridge>().single()
        // This subscription shape, source js with type greeting, is the one the event bus test
        // shows being delivered, so the post below is emitted back to the subscription js-1.
        call("ReactNativeEventBusBridge.subscribe(js-1, {js: [greeting]})") { bus.subscribe("js-1", map("js" to array("greeting")), it) }
        call("ReactNativeEventBusBridge.postEvent({type: greeting, source: js, data: hello})") {
            bus.postEvent(map("type" to "greeting", "source" to "js", "data" to "hello"), it)
        }
        // A one-second pump lets the delivered event reach the sink and be printed before the
        // console lines.
        idleUntil(1) { false }

        // The same key is written and read first through the console and then through the JS
        // bridge, so both paths are shown.
        console("storage.local.set greeting hello")
        console("storage.local.get greeting")
        val local = modules.filterIsInstance<ReactNativeLocalStorageBridge>().single()
        call("LocalStorageBridge.set(greeting, hi)") { local.set("greeting", "hi", null, it) }
        call("LocalStorageBridge.get(greeting)") { local.get("greeting", null, it) }

        val plugins = modules.filterIsInstance<ReactNativePluginManagerBridge>().single()
        call("PluginsManagerBridge.isPluginEnabled(default_theme)") { plugins.isPluginEnabled("default_theme", it) }
        // The plugin is disabled and then queried, so the output shows the state after the change.
        call("PluginsManagerBridge.disablePlugin(advertising_id)") { plugins.disablePlugin("advertising_id", it) }
        call("PluginsManagerBridge.isPluginEnabled(advertising_id)") { plugins.isPluginEnabled("advertising_id", it) }

        val push = modules.filterIsInstance<ReactNativePushBridge>().single()
        call("PushBridge.registerTags([news, kids])") { push.registerTags(array("news", "kids"), it) }
        call("PushBridge.getRegisteredTags()") { push.getRegisteredTags(it) }

        val billing = modules.filterIsInstance<CalletroIAPBridge>().single()
        call("CalletroIAPBridge.loadProducts([monthly])") { billing.loadProducts(array("monthly"), it) }
        call("CalletroIAPBridge.restorePurchases()") { billing.restorePurchases(it) }

        val profiler = modules.filterIsInstance<ReactNativeProfilerBridge>().single()
        // updateCounter takes no promise, so the call is printed directly. The counters are shown
        // before and after the profiler.reset console command.
        say("ProfilerBridge.updateCounter(js, renders, 3)")
        profiler.updateCounter("js", "renders", 3.0)
        say("  profiler counters: ${Profiler.store.counters}")
        console("profiler.reset")
        say("  profiler counters: ${Profiler.store.counters}")

        val playerViews = activity.viewManagers.filterIsInstance<QuickBrickDefaultPlayerViewManager>().single()
        // The view gets a ThemedReactContext that wraps the React context and the activity.
        // Setting it as content attaches it to the window.
        val player = playerViews.createView(ThemedReactContext(activity.reactContext!!, activity))
        activity.setContentView(player)
        say("QuickBrickDefaultPlayerView.playableItem = {id: lullaby, title: Lullaby, content: {src: .../media/lullaby.mpd}}")
        playerViews.setPlayableItem(player, map("id" to "lullaby", "title" to "Lullaby",
            "content" to map("src" to "http://localhost:8099/media/lullaby.mpd")))
        // An eight-second pump lets playback start and its view events reach the sink; the view is
        // then dropped as React Native would drop it.
        idleUntil(8) { false }
        playerViews.onDropViewInstance(player)

        // The path is relative to the working directory.
        File("target/start-example.txt").writeText(out.toString())
    }
}
