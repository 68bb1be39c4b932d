/*
 * Tests PlayerExo, the ExoPlayer-backed player, against a MockWebServer that serves small HLS,
 * DASH and WebVTT bodies and records every path requested. Tests open entries given as maps with
 * content.src and content.type, then call runUntil to advance the fake main-looper clock until the
 * real ExoPlayer reaches the wanted state. playerImpl is cast to ExoPlayer so the tests can read
 * its manifest, tracks and selection parameters directly. Covered: source type choice, input
 * checks, listener events, transport controls with the ad and background guards, track and
 * language selection, and console commands.
 */
package com.calletro.quickbrickplayerplugin.playerexo

import android.os.Looper
import android.view.View
import com.calletro.debugging.ConsoleCommands
import com.calletro.quickbrickplayerplugin.api.IPlayer
import com.calletro.quickbrickplayerplugin.playerexo.utility.MediaSessionTracker
import com.calletro.quickbrickplayerplugin.runUntil
import com.calletro.util.AppContext
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.source.ads.AdPlaybackState
import com.google.android.exoplayer2.source.ads.ServerSideAdInsertionMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.source.hls.HlsManifest
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.MimeTypes
import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import player.tracks.TrackSelector
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlayerExoTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * The dispatcher appends from server threads while tests read, so every access is synchronized
     * on the list.
     */
    private val requests = mutableListOf<String>()
    private lateinit var exo: PlayerExo
    /**
     * A getter, so it always reads exo's current playerImpl.
     */
    private val exoPlayer get() = exo.playerImpl as ExoPlayer

    /**
     * A VOD playlist with one 4-second segment that ends, so playback can reach ENDED.
     */
    private val playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:4.0,\nseg.ts\n#EXT-X-ENDLIST\n"
    /**
     * A static 4-second DASH period holding only two English WebVTT sets, the second with the
     * "descriptive" role.
     */
    private val mpd = """<?xml version="1.0"?>
        <MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT4S" minBufferTime="PT1S"><Period>
        <AdaptationSet mimeType="text/vtt" lang="en"><Representation id="en" bandwidth="256"><BaseURL>en.vtt</BaseURL></Representation></AdaptationSet>
        <AdaptationSet mimeType="text/vtt" lang="en"><Role schemeIdUri="urn:mpeg:dash:role:2011" value="descriptive"/>
        <Representation id="en-ad" bandwidth="256"><BaseURL>en.vtt</BaseURL></Representation></AdaptationSet>
        </Period></MPD>"""

    @Before
    fun setUp() {
        AppContext.set(app)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The query string is dropped before matching and recording.
                val path = request.path.substringBefore('?')
                synchronized(requests) { requests += path }
                val ok = MockResponse()
                // The /auto paths have no telling extension, so the auto factory must detect the
                // type. /typed/hls reveals HLS only through Content-Type. /auto/mp4 pairs a
                // video/mp4 header with a body that is not a movie. Any other path, such as
                // /missing.mpd, gets 404.
                return when (path) {
                    "/vod.mpd", "/auto/mpd" -> ok.setBody(mpd)
                    "/typed/hls" -> ok.setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(playlist)
                    "/hls.m3u8", "/auto/hls" -> ok.setBody(playlist)
                    "/en.vtt", "/de.vtt" -> ok.setBody("WEBVTT\n\n00:00.000 --> 00:04.000\nHello\n")
                    "/auto/mp4" -> ok.setHeader("Content-Type", "video/mp4").setBody("not a movie")
                    else -> ok.setResponseCode(404)
                }
            }
        }
        server.start()
        // The player is built after the server starts, so URLs are valid from the first test step.
        exo = PlayerExo(app)
    }

    @After
    fun tearDown() {
        exo.release()
        // Idling after release runs work the player posted to the main looper before the server
        // goes away.
        shadowOf(Looper.getMainLooper()).idle()
        server.shutdown()
    }

    /** The player view as React Native creates it (this TV app's media session tracker reads its context). */
    private fun playerView() = PlayerView(ThemedReactContext(ReactApplicationContext(app), app))

    private fun url(path: String) = server.url(path).toString()

    /**
     * A playlist entry: fixed id and title, content with src and optional type, and optional
     * extensions.
     */
    private fun entry(path: String, type: String? = null, extensions: Map<String, Any?>? = null): Map<String, Any?> =
        mapOf("id" to "e1", "title" to "Title", "content" to mapOf("src" to url(path), "type" to type), "extensions" to extensions)

    /**
     * The language of the single selected text group's first format. Null when no text group is
     * selected, or when more than one is.
     */
    private fun selectedTextLanguage() =
        exoPlayer.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT && it.isSelected }
            .map { it.getTrackFormat(0).language }.singleOrNull()

    @Test
    fun openPicksTheSourceTypeFromUrlOrMimeType() {
        // open sets mediaSource synchronously, so the chosen source type can be read right away.
        fun sourceOf(src: String, type: String? = null) =
            exo.open(mapOf("content" to mapOf("src" to src, "type" to type))).let { exo.mediaSource!! }
        // The .m3u8 and .mpd extensions, or the HLS, DASH and video MIME types, decide the source.
        // A file URI ending .mkv plays as progressive. With neither extension nor type, the
        // auto-detecting source is used.
        assertTrue(sourceOf(url("/hls.m3u8")) is HlsMediaSource)
        assertTrue(sourceOf(url("/x"), "application/x-mpegURL") is HlsMediaSource)
        assertTrue(sourceOf(url("/vod.mpd")) is DashMediaSource)
        assertTrue(sourceOf(url("/x"), "application/dash+xml") is DashMediaSource)
        assertTrue(sourceOf(url("/x"), "video/mp4") is ProgressiveMediaSource)
        assertTrue(sourceOf(url("/x"), "video/webm") is ProgressiveMediaSource)
        assertTrue(sourceOf("file:///sdcard/clip.mkv") is ProgressiveMediaSource)
        assertTrue(sourceOf(url("/x")) is AutoStreamFactory.AutoMediaSource)
    }

    @Test
    fun entryWithoutContentOrSrcIsRefused() {
        // Three refused entries: no content, content without src, and an empty src.
        for (bad in listOf(mapOf("id" to "1"), mapOf("content" to mapOf("type" to "video/mp4")), mapOf("content" to mapOf("src" to "")))) {
            val error = runCatching { exo.open(bad) }.exceptionOrNull()
            assertTrue(error is IllegalArgumentException)
        }
        // Refused opens set no media source.
        assertEquals(null, exo.mediaSource)
    }

    @Test
    fun autoDetectionUsesTheContentTypeThenTheFirstBytes() {
        // Detected from the Content-Type header alone.
        exo.open(entry("/typed/hls"))
        runUntil { exoPlayer.currentManifest is HlsManifest }
        exo.open(entry("/auto/hls"))
        // The URI check makes sure the HLS manifest belongs to this item, not the previous one.
        runUntil { exoPlayer.currentManifest is HlsManifest && exoPlayer.currentMediaItem!!.localConfiguration!!.uri.path == "/auto/hls" }
        // A DASH body on an extensionless URL with no type header, so detection has to use the
        // first bytes.
        exo.open(entry("/auto/mpd"))
        runUntil { exoPlayer.currentManifest is DashManifest }
        // Neither the type nor the bytes tell: played as progressive, which loads the URL a second time.
        exo.open(entry("/auto/mp4"))
        // Both the detection read and the progressive load show up in the shared request log.
        runUntil { synchronized(requests) { requests.count { it == "/auto/mp4" } } == 2 }
        assertEquals(null, exoPlayer.currentManifest)

        // Options set on the factory reach the source it picks: the custom data source and the cache key.
        val custom = DefaultHttpDataSource.Factory().setUserAgent("custom")
        // Options are set on the factory before createMediaSource, then must reach whichever
        // source it picks.
        exoPlayer.setMediaSource(AutoStreamFactory(DefaultHttpDataSource.Factory()).apply { setCacheKey("key"); setCustomDataSourceFactory(custom) }
            .createMediaSource(MediaItem.fromUri(url("/auto/mpd"))))
        exoPlayer.prepare()
        runUntil { exoPlayer.currentMediaItem!!.localConfiguration!!.customCacheKey == "key" }
        // A zero-timeout takeRequest returns null once the recorded requests run out, ending the
        // sequence.
        assertTrue(generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.any { it.getHeader("User-Agent") == "custom" })
    }

    @Test
    fun playsToTheEndReportingStatesAndProgressToTheAttachedListener() {
        val events = mutableListOf<Pair<String, List<Any?>>>()
        // A dynamic proxy records every listener call's name and arguments. equals and hashCode
        // use identity so the player can store and compare the listener.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IPlayer.CombinedEventListener::class.java)) { proxy, m, args ->
            when (m.name) {
                "equals" -> proxy === args!![0]
                "hashCode" -> System.identityHashCode(proxy)
                else -> null.also { events += m.name to args.orEmpty().toList() }
            }
        } as IPlayer.CombinedEventListener
        exo.attach(playerView(), listener)
        exo.open(entry("/vod.mpd"))
        // The state is the second argument of onPlayerStateChanged.
        val states = { events.filter { it.first == "onPlayerStateChanged" }.map { it.second[1] }.filterIsInstance<IPlayer.PlayerState>() }
        runUntil { IPlayer.PlayerState.ENDED in states() }
        // distinct keeps first appearances in order, so the states must first appear in this
        // order.
        assertEquals(listOf(IPlayer.PlayerState.BUFFERING, IPlayer.PlayerState.READY, IPlayer.PlayerState.ENDED), states().distinct())
        val ticks = events.filter { it.first == "onProgressUpdate" }.map { it.second[0] as Long }
        // At least two progress ticks, with strictly rising positions.
        assertTrue(ticks.size >= 2 && ticks.zipWithNext().all { (a, b) -> a < b })

        // No ticks once content stops playing; a stream that fails to load goes idle.
        events.clear()
        // The 404 makes the load fail, and the player reports IDLE.
        exo.open(entry("/missing.mpd"))
        runUntil { IPlayer.PlayerState.IDLE in states() }
        assertTrue(events.none { it.first == "onProgressUpdate" })
    }

    @Test
    fun transportControlsAutoplayOffAndNoSeekingDuringAnAd() {
        // With autoplay off, the player reaches READY without playing.
        exo.setAutoplay(false)
        exo.open(entry("/vod.mpd"))
        runUntil { exoPlayer.playbackState == Player.STATE_READY }
        assertFalse(exo.playWhenReady || exo.isPlaying)
        // seekTo is absolute, ff and rw move relative to the current position. ff clamps at
        // seekableDuration (within 1 ms) and rw clamps at 0.
        exo.seekTo(2000)
        assertEquals(2000, exo.currentPosition)
        exo.ff(1000)
        assertEquals(3000, exo.currentPosition)
        exo.ff(10_000)
        assertEquals(exo.seekableDuration.toDouble(), exo.currentPosition.toDouble(), 1.0)
        exo.rw(10_000)
        assertEquals(0, exo.currentPosition)
        exo.play()
        runUntil { exo.isPlaying }
        exo.pause()
        assertFalse(exo.playWhenReady)
        exo.seekTo(1500)
        exo.play()
        // stop pauses and returns to 0 even after a seek to 1500 and play.
        exo.stop()
        assertFalse(exo.playWhenReady)
        assertEquals(0, exo.currentPosition)

        // lateinit because the timeline callback below refers to withAd while it is being
        // constructed.
        lateinit var withAd: ServerSideAdInsertionMediaSource
        val content = DashMediaSource.Factory(DefaultHttpDataSource.Factory()).createMediaSource(MediaItem.fromUri(url("/vod.mpd")))
        // For each content timeline, one server-side ad of 2 s is placed at position 0, with
        // content resuming 2 s in.
        withAd = ServerSideAdInsertionMediaSource(content) { timeline ->
            val uid = timeline.getPeriod(0, Timeline.Period(), true).uid!!
            val ad = AdPlaybackState("ad", 0L).withAdCount(0, 1).withAdDurationsUs(0, 2_000_000L)
                .withIsServerSideInserted(0, true).withContentResumeOffsetUs(0, 2_000_000L)
            withAd.setAdPlaybackStates(ImmutableMap.of(uid, ad), timeline)
            false
        }
        exoPlayer.setMediaSource(withAd)
        exoPlayer.prepare()
        // Paused, so the position stays fixed during the ad.
        exoPlayer.pause()
        runUntil { exoPlayer.isPlayingAd && exoPlayer.playbackState == Player.STATE_READY }
        val position = exoPlayer.currentPosition
        // During an ad, seekTo, ff and rw are all ignored: the position stays unchanged.
        exo.seekTo(3000)
        exo.ff(1000)
        exo.rw(1000)
        assertTrue(exoPlayer.isPlayingAd)
        assertEquals(position, exoPlayer.currentPosition)

        // On TV, while the app is in the background, the guarded player refuses to start but stops.
        val guarded = MediaSessionTracker().apply { onApplicationPause() }.wrapPlayer(exoPlayer)
        exoPlayer.playWhenReady = true
        // Clearing playWhenReady through the guard reaches the player.
        guarded.playWhenReady = false
        assertFalse(exoPlayer.playWhenReady)
        // Setting it passes nothing through while the app is paused.
        guarded.playWhenReady = true
        assertFalse(exoPlayer.playWhenReady)
    }

    @Test
    fun trackListsSelectionLanguagesAndSubtitles() {
        exo.setAutoplay(false)
        // Three text tracks: the two from the manifest plus the German file added through the
        // text_tracks extension.
        exo.open(entry("/vod.mpd", extensions = mapOf("text_tracks" to listOf(mapOf("src" to url("/de.vtt"), "language" to "de")))))
        runUntil { exo.tracksState!!.textTracks.size == 3 }
        val texts = exo.tracksState!!.textTracks
        // The DASH role "descriptive" is read as "description", shown as supplementary.
        assertEquals(listOf("English", "English, Supplementary", "German"), texts.map { it.name })

        // Preferring "de" and enabling subtitles selects the German track, index 2.
        exo.setTextLanguage("de")
        exo.enableSubtitles(true)
        runUntil { selectedTextLanguage() == "de" && exo.tracksState!!.selectedTextIndex == 2 }
        // Selecting by the track's id switches to the supplementary English track at index 1.
        exo.selectTextTrackById(texts[1].id)
        runUntil { selectedTextLanguage() == "en" && exo.tracksState!!.selectedTextIndex == 1 }

        // Subtitles off is ignored right after a view attaches, and applied later.
        val view = playerView()
        // A bare proxy listener that answers equals and hashCode and ignores every other call.
        exo.attach(view, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IPlayer.CombinedEventListener::class.java)) { p, m, a ->
            if (m.name == "equals") p === a!![0] else if (m.name == "hashCode") 0 else null
        } as IPlayer.CombinedEventListener)
        exo.selectTextTrackById(null)
        // Right after attach, selecting no track leaves index 1 in place.
        assertEquals(1, exo.tracksState!!.selectedTextIndex)
        // After 1600 ms of fake time the same request is applied: index -1 and the subtitle view
        // hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        exo.selectTextTrackById(null)
        runUntil { selectedTextLanguage() == null }
        assertEquals(-1, exo.tracksState!!.selectedTextIndex)
        assertEquals(View.INVISIBLE, view.subtitleView!!.visibility)

        exo.setAudioLanguage("fr")
        // The audio language lands in ExoPlayer's preferred audio languages.
        assertEquals(listOf("fr"), exoPlayer.trackSelectionParameters.preferredAudioLanguages)
        exo.enableAutoAudioTrackSelection(false)
        // Turning automatic audio selection off clears the preferences.
        assertEquals(emptyList<String>(), exoPlayer.trackSelectionParameters.preferredAudioLanguages)
        exo.enableAutoAudioTrackSelection(true)
        // Turning it back on puts "en" first, not the "fr" set before.
        assertEquals("en", exoPlayer.trackSelectionParameters.preferredAudioLanguages.first())

        // Each track change lists the video tracks anew, keeping the selected one.
        val selector = TrackSelector(exo, app, DefaultBandwidthMeter.Builder(app).build())
        val video = Format.Builder().setId("v").setSampleMimeType(MimeTypes.VIDEO_H264).setWidth(640).setHeight(360).build()
        // One selected, supported H.264 640×360 group.
        val tracks = Tracks(ImmutableList.of(Tracks.Group(TrackGroup(video), false, intArrayOf(C.FORMAT_HANDLED), booleanArrayOf(true))))
        // Two identical changes still yield one video track at index 0, so the list is rebuilt
        // rather than appended.
        repeat(2) { selector.onTracksChanged(tracks) }
        assertEquals(listOf(1, 0), selector.buildTrackInfo().let { listOf(it.videoTracks.size, it.selectedVideoIndex) })
    }

    @Test
    fun consoleCommandsActOnThePlayer() {
        exo.setAutoplay(false)
        exo.open(entry("/vod.mpd"))
        runUntil { exoPlayer.playbackState == Player.STATE_READY }
        // Sends a console line, idles the main looper so the posted work runs, then returns the
        // position in ms.
        fun command(line: String): Long {
            ConsoleCommands.instance.handleLine(line)
            shadowOf(Looper.getMainLooper()).idle()
            return exo.currentPosition
        }
        // A negative seek counts from the end of the 4 s stream: 4000 − 1000 = 3000.
        assertEquals(3000, command("player.seek -1"))
        // offset moves by seconds: 3000 − 1500 = 1500, then 1500 + 500 = 2000.
        assertEquals(1500, command("player.offset -1.5"))
        assertEquals(2000, command("player.offset 0.5"))
        // Seeking past the end clamps to about 4000.
        assertEquals(4000.0, command("player.seek 99").toDouble(), 1.0)
        // A positive seek is absolute, in seconds: 1 → 1000 ms.
        assertEquals(1000, command("player.seek 1"))
        // Missing or non-numeric arguments are ignored, and the position stays at 1000.
        for (ignored in listOf("player.seek", "player.seek soon", "player.offset", "player.offset x")) {
            assertEquals(1000, command(ignored))
        }
        // play and pause commands set playWhenReady.
        command("player.play")
        assertTrue(exo.playWhenReady)
        command("player.pause")
        assertFalse(exo.playWhenReady)
    }
}
