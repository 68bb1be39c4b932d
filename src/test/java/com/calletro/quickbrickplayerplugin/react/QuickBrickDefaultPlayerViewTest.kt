/*
 * Drives the React Native player view manager under Robolectric against a local MockWebServer, and
 * checks what the views send to JS along with the player state behind them. The server serves a 4
 * s and a 60 s DASH manifest, a live HLS playlist, a one-frame WebM and a WebVTT track. Each test
 * builds views through view(), which creates them, sets their props and attaches them, then lets
 * playback advance with runUntil. It then asserts on the events recorded by the emitter registered
 * in setUp, the PiP actions, the now-playing service or the receiver plugin's callbacks. tearDown
 * drops every view created, so the shared player is released before the next test.
 */
package com.calletro.quickbrickplayerplugin.react

import android.app.NotificationManager
import android.content.Intent
import android.media.MediaFormat
import android.media.session.MediaSession
import android.os.Looper
import android.view.SurfaceView
import android.view.TextureView
import androidx.appcompat.app.AppCompatActivity
import app.diagnostics.ShadowPhone
import com.calletro.player_protocol.api.PlayerEventCompletionListener
import com.calletro.plugin_manager.PluginManager
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerReceiverPlugin
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerSenderPlugin
import com.calletro.quickbrickplayerplugin.QuickBrickPlayerPlugin
import com.calletro.quickbrickplayerplugin.api.PiPHandler
import com.calletro.quickbrickplayerplugin.playerexo.PlayerService
import com.calletro.quickbrickplayerplugin.runUntil
import com.calletro.reactnative.utils.obj2rn.ReactNativeSerializer
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.google.android.exoplayer2.ui.PlayerView
import okhttp3.mockwebserver.Dispatcher
import okio.Buffer
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers

/** Records the player events of a receiver plugin that the plugin manager creates. */
class RecordingReceiver : PlayerReceiverPlugin {
    override fun playerDidCreate(player: PlayerSenderPlugin) { events += "create" }
    override fun playerDidDismiss(player: PlayerSenderPlugin) { events += "dismiss" }
    override fun playerProgressUpdate(player: PlayerSenderPlugin, currentTime: Long, duration: Long) { events += "progress" }
    /**
     * Settles the completion with true at once, as a receiver that accepts the finished item.
     */
    override fun playerDidFinishPlayItem(player: PlayerSenderPlugin, completion: PlayerEventCompletionListener) {
        events += "finish"
        completion.onFinish(true)
    }
    /**
     * Lives in the companion because the plugin manager, not the test, makes the instance; the
     * list outlives each test, so the test that reads it clears it first.
     */
    companion object { val events = mutableListOf<String>() }
}

@RunWith(RobolectricTestRunner::class)
class QuickBrickDefaultPlayerViewTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started in setUp and shut down in tearDown; entry() builds every content URL from it.
     */
    private val server = MockWebServer()
    private val manager = QuickBrickDefaultPlayerViewManager()
    /**
     * Only a controller here: setUp gives the activity its theme before setup() creates it.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
    private val rn = ReactApplicationContext(app)
    /**
     * Each event is its name paired with its params as a HashMap, or null when it was sent without
     * params.
     */
    private val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
    /**
     * Every view made by view(), so tearDown can drop the ones a test left behind.
     */
    private val views = mutableListOf<QuickBrickDefaultPlayerView>()

    /**
     * A static DASH manifest of the given length whose only track is an English WebVTT track at
     * en.vtt; mpd(4) gives PT4S, which surfaces as a 4000.0 ms duration.
     */
    private fun mpd(seconds: Int) = """<?xml version="1.0"?><MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static"
        mediaPresentationDuration="PT${seconds}S" minBufferTime="PT1S"><Period><AdaptationSet mimeType="text/vtt" lang="en">
        <Representation id="en" bandwidth="256"><BaseURL>en.vtt</BaseURL></Representation></AdaptationSet></Period></MPD>"""

    /** A Matroska element: id, a 2-byte size, body. */
    private fun el(id: String, vararg body: ByteArray) = body.fold(ByteArray(0), ByteArray::plus).let {
        // The size field sets the 0x40 marker bit and keeps the body length in the low 14 bits, so
        // bodies must stay under 16384 bytes. For example, el("D7", b(1)) gives D7 40 01 01.
        id.chunked(2).map { b -> b.toInt(16).toByte() }.toByteArray() + byteArrayOf((0x40 or (it.size shr 8)).toByte(), it.size.toByte()) + it
    }
    /**
     * Ints are cut to bytes, so a value such as 0x81 becomes a negative Byte with the same bits.
     */
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    /**
     * Nested el calls build the one-frame VP8 WebM that /video.webm returns.
     */
    private val webm = el("1A45DFA3", el("4282", "webm".toByteArray())) + el("18538067",
        el("1549A966", el("2AD7B1", b(0x0F, 0x42, 0x40))), el("1654AE6B", el("AE", el("D7", b(1)), el("83", b(1)), el("86", "V_VP8".toByteArray()), el("E0", el("B0", b(16)), el("BA", b(16))))),
        el("1F43B675", el("E7", b(0)), el("A3", b(0x81, 0, 0, 0x80, 1, 2, 3, 4))))

    @Before
    fun setUp() {
        // An empty remote configuration, so plugins configured by an earlier test do not carry
        // over into the singleton manager.
        PluginManager.getInstance().setRemotePluginConfiguration("[]")
        // Answers by request path; any other path gets a 404, which the error case relies on.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/vod.mpd" -> MockResponse().setBody(mpd(4))
                "/long.mpd" -> MockResponse().setBody(mpd(60))
                "/live.m3u8" -> MockResponse().setBody("#EXTM3U\n#EXT-X-TARGETDURATION:4\n" + "#EXTINF:4.0,\nseg.ts\n".repeat(3))
                "/video.webm" -> MockResponse().setBody(Buffer().write(webm))
                "/en.vtt" -> MockResponse().setBody("WEBVTT\n\n00:00.000 --> 00:04.000\nHello\n")
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // AppCompat views need a Theme.AppCompat theme, so it is set before setup() creates the
        // activity.
        activity.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        activity.setup()
        // Captures each event the view emits through the RCTEventEmitter module and converts its
        // params to a plain map for comparison.
        rn.catalystInstance.registerModule(RCTEventEmitter::class.java, RCTEventEmitter { _, name, params ->
            events += name to params?.toHashMap()
        })
    }

    @After
    fun tearDown() {
        // Drops any views still held, then idles the main looper so work posted by the drops runs
        // before the server stops.
        views.forEach { manager.onDropViewInstance(it) }
        shadowOf(Looper.getMainLooper()).idle()
        server.shutdown()
    }

    /** A view as React Native makes it: created, given its props, then shown. */
    private fun view(path: String? = null, type: String? = null, show: Boolean = true) =
        manager.createView(ThemedReactContext(rn, activity.get())).also { view ->
            views += view
            // show = false leaves the view detached, as the second view in the first test.
            path?.let { manager.setPlayableItem(view, entry(it, type)) }
            if (show) activity.get().setContentView(view)
        }

    /**
     * content.src points at the mock server, and type is passed as given, null when not set.
     */
    private fun entry(path: String, type: String?) = ReactNativeSerializer.toRN(mapOf("id" to "e1", "title" to "Title",
        "summary" to "Summary", "content" to mapOf("src" to server.url(path).toString(), "type" to type))) as ReadableMap

    private fun names() = events.map { it.first }
    /**
     * The most recent event of that name; throws if there is none or if it had no params.
     */
    private fun last(name: String) = events.last { it.first == name }.second!!

    @Test
    fun managerCreatesViewsThatInflateAPlayerViewAndShareOnePlayer() {
        val first = view()
        // With the default build properties, the video renders on a SurfaceView.
        assertTrue((first.getChildAt(0) as PlayerView).videoSurfaceView is SurfaceView)
        // After the build's manufacturer and model change, the next view renders on a TextureView,
        // yet it still shares the first view's player.
        ShadowBuild.setManufacturer("Amazon")
        ShadowBuild.setModel("AFTT")
        val second = view(show = false)
        assertTrue((second.getChildAt(0) as PlayerView).videoSurfaceView is TextureView)
        assertSame(first.player, second.player)
        // Once every view has let go, the player is released and the next view gets a new one.
        val player = first.player
        // Clearing the list keeps tearDown from dropping these views a second time.
        views.forEach { manager.onDropViewInstance(it) }
        views.clear()
        assertNotSame(player, view().player)
    }

    @Test
    fun playableItemOpensTheEntryAndTheViewSendsItsEventsToJs() {
        val view = view("/vod.mpd")
        assertEquals(mapOf("url" to server.url("/vod.mpd").toString(), "entryId" to "e1", "adsEnabled" to false), last("onLoadStart"))
        // Waits for readiness before pausing, so the first resume reason is videoReady.
        runUntil { "onReadyForDisplay" in names() }
        view.pause()
        // Seeking to 1 s while paused makes onSeekStarted and onSeekProcessed report 1000.0.
        view.player!!.seekTo(1000)
        runUntil { "onSeekProcessed" in names() }
        view.play()
        // The 4 s manifest lets playback reach its end, which sends onEnd.
        runUntil { "onEnd" in names() }
        assertEquals(4000.0, last("onLoad")["duration"])
        // The track's lang="en" is listed under the display name English.
        assertEquals(listOf("English"), (last("onLoad")["availableSubtitles"] as List<*>).map { (it as Map<*, *>)["name"] })
        // distinct() keeps first appearances in order, so buffering must start true and later turn
        // false, with no other value.
        assertEquals(listOf(true, false), events.filter { it.first == "onBuffer" }.map { it.second!!["isBuffering"] }.distinct())
        assertEquals(1000.0, last("onSeekStarted")["bufferedPosition"])
        assertEquals(1000.0, last("onSeekProcessed")["currentPosition"])
        val reasons = events.filter { it.first in setOf("onPause", "onResume") }.map { it.first to it.second!!["reason"] }
        assertEquals(listOf("onResume" to "videoReady", "onPause" to "userRequest", "onResume" to "userRequest"), reasons.take(3))
        // onProgress has to arrive after the last resume, that is, while playing.
        assertTrue("onProgress" in names().subList(names().lastIndexOf("onResume"), names().size))

        // The path has no route, so the 404 surfaces as an onError whose message names the
        // bad-HTTP-status code.
        manager.setPlayableItem(view, entry("/missing.mpd", null))
        runUntil { "onError" in names() }
        assertTrue(last("onError")["message"].toString().contains("ERROR_CODE_IO_BAD_HTTP_STATUS"))
    }

    @Test
    fun pipOnActivityPauseWithActionsThatActOnThePlayer() {
        val view = view()
        manager.setPiPAllowed(view, true)
        // With autoplay off the player stays paused, so the middle PiP action is titled Play.
        view.player!!.setAutoplay(false)
        manager.setPlayableItem(view, entry("/long.mpd", null))
        // Waits for a seekable duration before pausing the activity, as the test expects.
        runUntil { view.player!!.seekableDuration > 0 }
        // Pausing the activity with PiP allowed enters picture-in-picture and sends onPiPEnter.
        activity.pause()
        assertTrue(activity.get().isInPictureInPictureMode)
        assertTrue("onPiPEnter" in names())

        val actions = PiPHandler(activity.get(), view).buildActions()
        assertEquals(listOf("Rewind", "Play", "Fast forward"), actions.map { it.title })
        fun tap(i: Int) {
            actions[i].actionIntent.send()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // From 0 ms, fast forward lands at 10000; rewind then returns to 0, so each step is 10 s.
        tap(2)
        assertEquals(10_000, view.player!!.currentPosition)
        tap(0)
        assertEquals(0, view.player!!.currentPosition)
        // The same Play action toggles playWhenReady on and then off.
        tap(1)
        assertTrue(view.player!!.playWhenReady)
        tap(1)
        assertFalse(view.player!!.playWhenReady)

        // A playlist without an end tag is live, and for a live window only Play is offered.
        manager.setPlayableItem(view, entry("/live.m3u8", null))
        runUntil { view.player!!.isCurrentWindowLive }
        assertEquals(listOf("Play"), PiPHandler(activity.get(), view).buildActions().map { it.title })
    }

    @Test
    fun nowPlayingServiceShowsTheEntryAndDismissingPausesAndStopsIt() {
        val view = view("/long.mpd")
        // Enabling now-playing starts PlayerService; Robolectric only records that start, so the
        // test builds and creates the service itself.
        view.player!!.enableNowPlaying(true)
        assertEquals(PlayerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val service = Robolectric.buildService(PlayerService::class.java).create()
        // The notification's title and text come from the entry's title and summary.
        runUntil { shadowOf(service.get()).lastForegroundNotification?.extras?.getString("android.title") == "Title" }
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Summary", notification.extras.getString("android.text"))
        assertTrue(view.player!!.playWhenReady)

        // Dismissing the notification pauses the player and stops the service.
        notification.deleteIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(view.player!!.playWhenReady)
        assertEquals(PlayerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        // Removing the launcher's task stops the service once the player plugin is so configured.
        for (stop in listOf(false, true)) {
            PluginManager.getInstance().setRemotePluginConfiguration("""[{"identifier": "player", "class_name":
                "${QuickBrickPlayerPlugin::class.java.name}", "configuration": {"stop_playback_on_task_removal": $stop}}]""")
            service.get().onTaskRemoved(Intent(Intent.ACTION_MAIN))
            assertEquals(stop, shadowOf(service.get()).isStoppedBySelf)
        }
        service.destroy()
        // The player outlives the service, whose foreground state its later notifications leave alone.
        val shown = shadowOf(service.get()).lastForegroundNotification
        view.player!!.play()
        view.player!!.enableNowPlaying(true)
        runUntil { app.getSystemService(NotificationManager::class.java).activeNotifications.any { it.isOngoing } }
        // The same notification object stays the service's foreground notification after the
        // player posts a new ongoing one.
        assertSame(shown, shadowOf(service.get()).lastForegroundNotification)
    }

    @Test
    @Config(shadows = [ShadowPhone::class], instrumentedPackages = ["com.calletro.util.OSUtil"])
    fun onPhoneAudioWithANowPlayingNotificationGoesOnInTheBackground() {
        // An audio entry with now-playing keeps playing when the activity stops; once now-playing
        // is off, it pauses.
        val view = view("/long.mpd", "audio/mp4")
        assertFalse(view.keepScreenOn)
        view.player!!.enableNowPlaying(true)
        activity.pause().stop()
        assertTrue(view.player!!.playWhenReady)
        activity.restart().resume()
        view.player!!.enableNowPlaying(false)
        activity.pause().stop()
        assertFalse(view.player!!.playWhenReady)

        // A video, even with the notification (a one-frame VP8 WebM, with a decoder Robolectric can make).
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("vp8").setCapabilities(CodecCapabilitiesBuilder
            .newBuilder().setMediaFormat(MediaFormat.createVideoFormat("video/x-vnd.on2.vp8", 16, 16)).setColorFormats(intArrayOf(0)).build()).build())
        activity.restart().resume()
        manager.setPlayableItem(view, entry("/video.webm", null))
        view.player!!.enableNowPlaying(true)
        runUntil { view.player!!.videoFormat != null }
        activity.pause().stop()
        // A video pauses on stop even with the notification enabled.
        assertFalse(view.player!!.playWhenReady)
    }

    @Test
    fun onTvNothingPlaysInTheBackgroundAndTheMediaSessionCannotStartPlaybackWhilePaused() {
        // Without the phone shadow, the same audio entry pauses on stop despite now-playing.
        val view = view("/long.mpd", "audio/mp4")
        view.player!!.enableNowPlaying(true)
        activity.pause().stop()
        assertFalse(view.player!!.playWhenReady)
        // What a media button or remote asks of the session (Robolectric has no session service to relay it).
        val session = view.player!!.mediaSession!!.mediaSession as MediaSession
        // MediaSession keeps a wrapper in mCallback whose own mCallback is the player's Callback;
        // fetching it lets the test call onPlay directly.
        val play = ReflectionHelpers.getField<MediaSession.Callback>(ReflectionHelpers.getField(session, "mCallback"), "mCallback")
        play.onPlay()
        // While the activity is stopped, onPlay leaves the player paused; after resume it starts
        // playback.
        assertFalse(view.player!!.playWhenReady)
        activity.restart().resume()
        play.onPlay()
        assertTrue(view.player!!.playWhenReady)
    }

    @Test
    fun dependentReceiverPluginsGetCreateProgressFinishAndDismiss() {
        // The list is shared across tests, so it is cleared before the receiver is configured.
        RecordingReceiver.events.clear()
        PluginManager.getInstance().setRemotePluginConfiguration("""[{"identifier": "receiver",
            "class_name": "${RecordingReceiver::class.java.name}"}]""")
        val view = view("/vod.mpd")
        runUntil { "onEnd" in names() }
        manager.onDropViewInstance(view)
        views.clear()
        // distinct() collapses the repeated progress events, leaving the order in which each kind
        // first arrived.
        assertEquals(listOf("create", "progress", "finish", "dismiss"), RecordingReceiver.events.distinct())
    }
}
