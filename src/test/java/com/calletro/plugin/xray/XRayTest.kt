/*
 * Tests the X-ray logging pipeline and its helpers under Robolectric. A recording sink is added to
 * XRay before each test and captures every event logged through it. MockWebServer plays the remote
 * end for the WebSocket and log-server sinks. Tests start the plugin with `XRayPlugin.start()` and
 * switch a sink on by copying the settings with its URL set. tearDown removes the recorder, resets
 * the settings and stops the server. Further tests cover the filtered event list, JSON export with
 * the download and picker helpers, and the notification's broadcast action.
 */
package com.calletro.plugin.xray

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.MutableLiveData
import app.logging.FilteredEventList
import com.calletro.debugging.ConsoleCommands
import com.calletro.storage.api.Storages
import com.calletro.util.APLogger
import com.calletro.util.AppContext
import com.calletro.xray.core.Event
import com.calletro.xray.core.ISink
import com.calletro.xray.core.LogLevel
import com.calletro.xray.core.XRay
import com.calletro.xray.ui.notification.NotificationReceiver
import export.DownloadSaver
import export.formatJSON
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import xray.sinks.ValidationSink
import xray.storage.FilePicker

@RunWith(RobolectricTestRunner::class)
class XRayTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A copy-on-write list lets sinks append from logging threads while the test filters it.
     */
    private val events = CopyOnWriteArrayList<Event>()
    private val recorder = object : ISink {
        override fun log(event: Event) {
            events += event
        }
    }
    private val server = MockWebServer()

    @Before
    fun setUp() {
        // The application context is set before any X-ray or plugin code runs in the test.
        AppContext.set(app)
        XRay.addSink(recorder)
    }

    @After
    fun tearDown() {
        XRay.removeSink(recorder)
        // Back to the settings file's sinks, timing off.
        XRayPlugin.getInstance()?.updateSettings(XRayPlugin.Settings())
        // Shutting the server down also ends any socket the WebSocket sink still holds.
        server.shutdown()
    }

    @Test
    fun webSocketSinkStreamsEventsRunsCommandsAndListsStorages() {
        // Collects every text frame the app sends to the mock server.
        val received = LinkedBlockingQueue<String>()
        // The mock server accepts the app's WebSocket upgrade and acts as the remote console.
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // On open, the server sends two commands: one for the handler registered below,
                // with arguments "one two", and storage.list, which the app answers with a
                // "storage" message.
                webSocket.send("""{"type":"command","command":"xray.test one two"}""")
                webSocket.send("""{"type":"command","command":"storage.list"}""")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                received += text
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // The close is echoed to complete the closing handshake.
                webSocket.close(code, null)
            }
        }))
        val commands = LinkedBlockingQueue<String>()
        // A console handler for "xray.test" that records the command and its arguments joined by a
        // space.
        val handler = object : ConsoleCommands.ICommandHandler {
            override fun commands() = setOf("xray.test")
            override fun handle(command: String, args: String?) {
                commands += "$command $args"
            }
        }
        ConsoleCommands.instance.register(handler)
        // Session storage gets key "k" = "v" in namespace "ns", read back below as session → ns →
        // k.
        Storages.storages.getValue("session").set("k", "v", "ns")
        val plugin = XRayPlugin.start()
        // Setting webSocketUrl is what makes the plugin connect to the mock server.
        plugin.updateSettings(plugin.getSettings().copy(webSocketUrl = server.url("/").toString()))
        // Each poll waits up to 5 s and every frame is parsed as JSON; frames of other types are
        // skipped. For "event", only frames whose event text contains "streamed" count, since
        // other log events stream too. A timed-out poll ends the sequence, so `first` throws.
        fun next(type: String) = generateSequence { received.poll(5, SECONDS) }.map(::JSONObject)
            .first { it.getString("type") == type && (type != "event" || it.getString("event").contains("streamed")) }

        // The handler received the command name followed by its argument string.
        assertEquals("xray.test one two", commands.poll(5, SECONDS))
        val storages = next("storage").getJSONObject("data")
        assertEquals("v", storages.getJSONObject("session").getJSONObject("ns").getString("k"))
        // The storage answer came after the socket opened: events go out now.
        APLogger.info("Tools", "streamed")
        // The "event" field holds JSON as a string, so it is parsed a second time.
        assertEquals("Tools", JSONObject(next("event").getString("event")).getString("subsystem"))
        ConsoleCommands.instance.unregister(handler)
    }

    @Test
    fun logServerSinkPostsTheEventsOfASecondAsOneBatch() {
        // One response is queued: one batched POST is expected.
        server.enqueue(MockResponse())
        val plugin = XRayPlugin.start()
        // Without its trailing slash: the sink adds it.
        plugin.updateSettings(plugin.getSettings().copy(logUrl = server.url("/log").toString()))
        // Two events 500 ms apart, then a further wait, all within the batching window, so both
        // arrive in a single request.
        APLogger.info("Batch", "one")
        SystemClock.sleep(500)
        APLogger.info("Batch", "two")
        SystemClock.sleep(1000)
        // Waits up to 5 s for the POST; `!!` fails the test if none came.
        val request = server.takeRequest(5, SECONDS)!!
        // The path is the configured "/log" plus "/" plus "logs".
        assertEquals("/log/logs", request.path)
        // The body is a JSON array of events; filtering by subsystem ignores other events that
        // shared the batch.
        val batch = JSONArray(request.body.readUtf8()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        assertEquals(listOf("one", "two"), batch.filter { it.getString("subsystem") == "Batch" }.map { it.getString("message") })
    }

    @Test
    fun validationSinkWarnsAboutOversizedMessagesAndData() {
        // Starting the plugin installs the validation sink, as the warnings checked below show.
        XRayPlugin.start()
        // 2049 characters, one over the 2048 message threshold.
        val long = "x".repeat(2049)
        APLogger.info("Big", long)
        // The reported 16392 is 16384 plus the 8 characters of {"k":""}, matching the data
        // measured as JSON text.
        APLogger.info("Big", "data", mapOf("k" to "y".repeat(16384)))
        // A 2048-character message with 16370 + 8 = 16378 data characters: each is within its own
        // threshold, so no warning.
        APLogger.info("Big", long.drop(1), mapOf("k" to "y".repeat(16370)))
        // A warn-level event with the long message adds no warning, given the count of two below.
        APLogger.warn("Big", long)
        // Event arguments are category, subsystem, level, message. An info event whose subsystem
        // is the sink's own tag yields no warning either.
        XRay.log(Event("Big", ValidationSink.TAG, LogLevel.info.level, long))
        // Warnings are the events whose category is the sink's tag, in logging order.
        val warnings = events.filter { it.category == ValidationSink.TAG }.map { it.message }
        assertEquals(2, warnings.size)
        assertTrue(warnings[0].contains("message size 2049 is larger than threshold 2048"))
        assertTrue(warnings[1].contains("'data' data size 16392 is larger than threshold 16384"))
    }

    @Test
    fun filteredEventListFiltersBySubsystemCategoryLevelAndSkip() {
        // A bare lifecycle owner, moved to RESUMED, keeps the filtered list observing its source.
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override fun getLifecycle(): Lifecycle = registry
        }
        owner.registry.currentState = Lifecycle.State.RESUMED
        val a = Event("Net", "Player", LogLevel.debug.level, "a")
        val b = Event("UI", "Storage", LogLevel.error.level, "b")
        // c differs from a only in letter case, showing matches ignore case.
        val c = Event("net", "player", LogLevel.warning.level, "c")
        val source = MutableLiveData(listOf(a, b, c))
        // The list starts with no filters, so it shows the whole source.
        val list = FilteredEventList(owner, source)
        assertEquals(listOf(a, b, c), list.value)
        // "PLAY" matches "Player" and "player", so subsystem matching is by substring, ignoring
        // case.
        list.subsystem = "PLAY"
        assertEquals(listOf(a, c), list.value)
        // Warning level drops a (debug); b is already out because its subsystem "Storage" fails
        // the subsystem filter.
        list.level = LogLevel.warning
        assertEquals(listOf(c), list.value)
        list.subsystem = ""
        // With the subsystem cleared, category "ui" matches only b's "UI".
        list.category = "ui"
        assertEquals(listOf(b), list.value)
        list.category = ""
        // skip drops the first two of the filtered list (a, b), leaving c.
        list.skip = 2
        assertEquals(listOf(c), list.value)
        // skipToEnd skips everything present now, so only later events show; d appears alone.
        list.skipToEnd()
        val d = Event("UI", "Storage", LogLevel.error.level, "d")
        source.value = listOf(a, b, c, d)
        assertEquals(listOf(d), list.value)
    }

    @Test
    fun eventJsonTextSavedToDownloadsAndPickedFileReadBack() {
        // formatJSON output is parsed back; the data map survives as a nested object with its Int
        // value.
        val json = JSONObject(Event("c", "s", LogLevel.info.level, "m", mapOf("k" to 1)).formatJSON().toString())
        assertEquals("m", json.getString("message"))
        assertEquals(1, json.getJSONObject("data").getInt("k"))

        val resolver = shadowOf(app.contentResolver)
        val stored = ByteArrayOutputStream()
        // Bytes written to this downloads URI are captured in `stored`.
        resolver.registerOutputStream(Uri.parse("content://media/external/downloads/1"), stored)
        // saveToDownloads returns the URI it saved to and writes the text there; both are checked
        // together.
        val saved = DownloadSaver.saveToDownloads(app, "saved text", "report.json", "application/json")
        assertEquals("content://media/external/downloads/report.json" to "saved text", saved to stored.toString())
        // The saved bytes are served back from the returned URI so the picker read below can find
        // them.
        resolver.registerInputStream(Uri.parse(saved), ByteArrayInputStream(stored.toByteArray()))
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = Fragment()
        // `commitNow` attaches the fragment before pickFile uses it.
        activity.supportFragmentManager.beginTransaction().add(fragment, "picker").commitNow()
        FilePicker.pickFile(activity, fragment, "application/json")
        // pickFile starts a chooser whose wrapped intent is ACTION_GET_CONTENT for the given MIME
        // type.
        val pick = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT to "application/json", pick.action to pick.type)
        // Only the pick request code paired with RESULT_OK counts as a pick result.
        assertTrue(FilePicker.isPickResult(FilePicker.PICK_RESULT_CODE, FragmentActivity.RESULT_OK))
        assertFalse(FilePicker.isPickResult(FilePicker.PICK_RESULT_CODE, FragmentActivity.RESULT_CANCELED))
        // readPickedFile reads the intent's data URI back as text.
        assertEquals("saved text", FilePicker.readPickedFile(app, Intent().setData(Uri.parse(saved))))
    }

    @Test
    fun notificationPendingIntentReachesTheReceiver() {
        // A pending intent for the action "xray.clear".
        val pending = NotificationReceiver.createPendingIntent(app, "xray.clear")
        assertTrue(shadowOf(pending).isBroadcast)
        // The mutable flag must be set on the pending intent.
        assertTrue(shadowOf(pending).flags and PendingIntent.FLAG_MUTABLE != 0)
        pending.send()
        // Idling the main looper delivers the broadcast, and the receiver logs the action under
        // its tag.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowLog.getLogsForTag("NotificationReceiver").any { it.msg == "Intent action xray.clear" })
    }
}
