/*
 * Wraps one ExoPlayer instance behind the IPlayer interface and turns player events into calls on
 * a single bound listener. open() checks the entry, picks an offline source or builds an HLS,
 * DASH, progressive or auto-detected source with optional DRM, adds side-loaded text tracks, wraps
 * the result for ads and prepares it. attach() and detach() bind a PlayerView and listener, which
 * also starts and stops a one-second progress ticker. A seeking flag is set and cleared across
 * discontinuity and state-change callbacks. Public calls made off the main thread are logged and
 * re-posted to it, so they may run after the call returns.
 */
package com.calletro.quickbrickplayerplugin.playerexo

import ads.AdsEventListener
import ads.AdsMediaSourceFactory
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import com.calletro.debugging.ConsoleCommands
import com.calletro.quickbrickplayerplugin.QuickBrickPlayerPlugin
import com.calletro.quickbrickplayerplugin.api.IPlayer
import com.calletro.quickbrickplayerplugin.helper.EntryHelpers
import com.calletro.quickbrickplayerplugin.playerexo.utility.MediaSessionTracker
import com.calletro.quickbrickplayerplugin.playerexo.utility.NotificationMediaControlsHelper
import com.calletro.util.APLogger
import com.calletro.util.OSUtil
import com.calletro.util.StringUtil
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Player.PositionInfo
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoSize
import app.player.getMap
import app.player.getString
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import player.exo.ConsoleCommandHandler
import player.exo.DashRoleSchemeFallback
import player.exo.MediaSourceDetector
import offline.OfflineSources
import tracks.TracksState
import player.tracks.TrackSelector
import tracks.TrackSourceFactory
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Acts as the player, as its own ExoPlayer listener and as the entry provider for the notification
 * helper. Property initialisers run in declaration order, so anything createPlayer() reads must be
 * declared above player.
 */
class PlayerExo(private val context: Context) : IPlayer, Player.Listener, NotificationMediaControlsHelper.IEntryProvider {

    companion object {
        const val TAG = "PlayerExo"

        /**
         * Builds an active session that advertises play, pause, rewind, previous, seek and
         * fast-forward actions and has no callback of its own.
         */
        @JvmStatic
        private fun createMediaSession(context: Context): MediaSessionCompat {
            val playbackStateBuilder = PlaybackStateCompat.Builder().setActions(
                PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_REWIND or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackStateCompat.ACTION_SEEK_TO or
                        PlaybackStateCompat.ACTION_FAST_FORWARD)

            return MediaSessionCompat(context, "MediaSession").apply {

                setFlags(
                    MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                            or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                )

                setCallback(null)
                setPlaybackState(playbackStateBuilder.build())
                isActive = true

            }
        }

        /**
         * Only logs a warning with the caller's stack trace; it never throws or changes the
         * thread.
         */
        @JvmStatic
        fun checkMainThread() {
            if (Looper.getMainLooper() != Looper.myLooper()) {
                APLogger.warn(TAG, "Player api executed not from the Main thread " + Throwable().stackTraceToString())
            }
        }

        /**
         * On the main thread the block runs at once. Otherwise it is launched on Dispatchers.Main,
         * so it runs later and the caller returns first.
         */
        @JvmStatic
        private fun verifyMainThread(function: () -> Unit) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                function()
            } else {
                checkMainThread()
                GlobalScope.launch(Dispatchers.Main) { function() }
            }
        }


        @JvmStatic
        private fun mediaMetadataFor(exo: PlayerExo, player: Player): MediaMetadataCompat =
            exo.createMediaMetadata(player)

        /**
         * The player argument is not read. Metadata comes from whatever entry open() stored most
         * recently.
         */
        private fun PlayerExo.createMediaMetadata(player: Player): MediaMetadataCompat {
            return EntryHelpers.getMediaMetadata(entry)
        }

        /**
         * Returns the same session manager for every media item the factory asks about.
         */
        @JvmStatic
        private fun drmSessionProvider(
            manager: DefaultDrmSessionManager,
            mediaItem: MediaItem
        ): DrmSessionManager {
            return manager
        }

        /**
         * The tick count is ignored. Progress is reported only while content, not an ad, is
         * playing and no seek is pending.
         */
        @JvmStatic
        private fun shouldReportProgress(exo: PlayerExo, tick: Long): Boolean {
            val player = exo.player
            return player.isPlaying && !player.isPlayingAd && !exo.seeking
        }

        /**
         * For live windows the reported content position is the distance behind the live edge, as
         * computed by getLiveWindowPosition().
         */
        @JvmStatic
        private fun reportProgress(
            exo: PlayerExo,
            tick: Long
        ) {
            exo.boundListener?.onProgressUpdate(
                exo.contentPosition, exo.bufferedPosition, exo.contentSeekableDuration,
                exo.contentDuration, exo.isCurrentWindowLive
            )
        }
    }

    /**
     * Shared by the track selector and every HTTP data source factory, so adaptive selection sees
     * the measured throughput.
     */
    private val bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()

    /**
     * Read only when open() builds a data source factory, so setUserAgent() takes effect from the
     * next open().
     */
    private var userAgent: String =
        Util.getUserAgent(context, OSUtil.getApplicationName())

    /**
     * Must be created before player, because createPlayer() reads its trackSelector.
     */
    private val trackManager = TrackSelector(this, context, bandwidthMeter)

    /**
     * Created eagerly, so it already exists when createPlayer() connects it to the player.
     */
    override val mediaSession: MediaSessionCompat? = createMediaSession(context)
    private var notificationManager: PlayerNotificationManager? = null
    private var notificationListener: PlayerNotificationManager.NotificationListener? = null

    /**
     * The single view-side listener. It is also registered as an ExoPlayer listener while
     * attached.
     */
    private var boundListener: IPlayer.CombinedEventListener? = null
    private val mediaSessionTracker: MediaSessionTracker = MediaSessionTracker()
    private val player: ExoPlayer = createPlayer()
    private var playerView: PlayerView? = null

    override var entry: Map<String, Any?>? = null

    /**
     * Holds the bare source, before text tracks are merged in and before the ads wrapper is added.
     */
    override var mediaSource: MediaSource? = null
        private set

    override val playerImpl: Any get() = player

    private var sourceUrl: String? = null
    override var adsUrl: String? = null
        private set
    private var requestHeaders: Map<String, String>? = null


    /**
     * Nothing in this class sets it to false, so an invalid entry makes open() throw.
     */
    private var throwOnInvalidEntry = true

    /**
     * When false, live content is kept at the live edge and live seek requests are ignored.
     */
    private var liveSeekEnabled: Boolean = false
    private var liveCatchUpEnabled: Boolean = true
    private var autoplay: Boolean = true
    /**
     * Mirrors the last ExoPlayer state so onPositionDiscontinuity can tell if a seek began while
     * buffering.
     */
    private var playbackState: Int = Player.STATE_IDLE
    private var nowPlayingEnabled = false
    override var seekStep: Long = 10 * 1000L // 10 seconds default
    private var progressDisposable: Disposable? = null

    // Whether the initial seek to the live edge has already been done for the current source
    private var initialLiveResetDone = false


    /**
     * Builds the ExoPlayer. It reuses the track selector, gives the media session a
     * tracker-wrapped player and metadata from the entry, and lets ExoPlayer manage audio focus.
     * Managed focus is what produces the suppression callbacks handled in
     * onPlaybackSuppressionReasonChanged.
     */
    private fun createPlayer(): ExoPlayer {
        checkMainThread()

        val defaultRenderersFactory = DefaultRenderersFactory(context)
        return ExoPlayer.Builder(context, defaultRenderersFactory)
            .setTrackSelector(trackManager.trackSelector)
            .setSeekBackIncrementMs(10000L)
            .setSeekForwardIncrementMs(10000L)
            .build().apply exoPlayer@{

                mediaSession?.let {
                    MediaSessionConnector(
                        it
                    ).apply {
                        setPlayer(mediaSessionTracker.wrapPlayer(this@exoPlayer))
                        setMediaMetadataProvider { mediaMetadataFor(this@PlayerExo, it) }
                    }
                }

                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build()
                // Passing true makes ExoPlayer request and drop audio focus itself.
                this.setAudioAttributes(audioAttributes, true)
                this.addListener(this@PlayerExo)
                this.playWhenReady = true

                trackManager.addPlayerListener(this)
            }
    }

    /**
     * Undoes reattachView(): stops the ticker, unregisters the bound listener from the player and
     * unbinds the view from the tracker and the player.
     */
    private fun detachPlayer() {
        stopProgressUpdates()
        boundListener?.apply { player.removeListener(this) }

        playerView?.let { mediaSessionTracker.detach(it) }
        playerView?.player = null

    }

    /**
     * Returns how far playback is behind the live edge in milliseconds, not a timeline position.
     * The default position and the current position come from the last timeline update, so the
     * time elapsed since then is added. Example: default 60000, current 50000 and 2000 ms since
     * the update gives 12000. A negative result is clamped to 0.
     */
    private fun getLiveWindowPosition(): Long {
        val window = Timeline.Window()
        player.currentTimeline.getWindow(0, window)
        APLogger.verbose(
            TAG,
            "content position: ${player.contentPosition}, current position: ${player.currentPosition}, duration: ${player.duration}, default position: ${window.defaultPositionMs}"
        )
        val elapsedSinceLastTimelineUpdate = SystemClock.elapsedRealtime() - lastTimelineUpdateTime
        return (window.defaultPositionMs - player.currentPosition + elapsedSinceLastTimelineUpdate).coerceAtLeast(
            0L
        )
    }

    /**
     * Set on every timeline change and after each live seek. open() resets it to -1.
     */
    private var lastTimelineUpdateTime: Long = -1L

    /**
     * Requires a non-null entry. The main source goes first in the merge. Text tracks the factory
     * cannot build are dropped, and if none remain the source is returned unchanged.
     */
    private fun mergeExternalSources(
        source: MediaSource,
        factory: HttpDataSource.Factory
    ): MediaSource {
        val trackSources = EntryHelpers.getTextTracks(entry!!)
        if (trackSources.isNullOrEmpty()) {
            return source
        }

        val mediaSources = trackSources.mapNotNull {
            TrackSourceFactory.createTrackSource(
                it,
                factory
            )
        }.toMutableList()

        // Covers the scenario where all track entries are invalid
        if (mediaSources.isEmpty()) {
            return source
        }

        mediaSources.add(0, source)
        return MergingMediaSource(*mediaSources.toTypedArray())
    }

    /**
     * Each call gives a new factory. Request headers from the entry are copied into it as default
     * request properties.
     */
    private fun createHttpDataSourceFactory(): HttpDataSource.Factory {
        return DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setTransferListener(bandwidthMeter)
            .apply {
                requestHeaders?.let {
                    setDefaultRequestProperties(it.entries.map { e -> e.key to e.value }.toMap())
                }
            }
    }

    /**
     * Checks, in order, the entry, its content map and a non-empty src. sourceUrl, adsUrl and
     * requestHeaders are only updated once every check passes.
     */
    private fun validateEntry() {
        if (entry == null) {
            APLogger.error(TAG, "null entry passed to the player")
            if (throwOnInvalidEntry) throw IllegalArgumentException("null entry passed to the player")
            return
        }

        val content = getMap(entry!!, "content")
        if (content == null) {
            APLogger.error(TAG, "null entry content passed to the player")
            if (throwOnInvalidEntry) throw IllegalArgumentException("null entry content passed to the player")
            return
        }

        val src = getString(content, "src")
        if (src.isNullOrEmpty()) {
            APLogger.error(TAG, "null or empty src url passed to the player")
            if (throwOnInvalidEntry) throw IllegalArgumentException("null or empty src url passed to the player")
            return
        }

        APLogger.getLogger().info(TAG, "Loading source: $src", entry)

        sourceUrl = src
        adsUrl = EntryHelpers.getAdsUrl(entry!!)
        requestHeaders = EntryHelpers.getRequestHeaders(entry!!)
    }


    /**
     * Set when transient focus loss pauses playback that was meant to play. It is read when the
     * suppression clears.
     */
    private var resumeAfterSuppression = false

    /**
     * Clearing initialLiveResetDone lets onIsLoadingChanged snap the new live source to its edge
     * once. Text tracks are merged before the ads wrapper is applied, so the ads layer wraps the
     * merged source. autoplay decides whether playback starts once the source is ready.
     */
    private fun prepareMediaSource(source: MediaSource, factory: HttpDataSource.Factory) {

        mediaSource = source
        initialLiveResetDone = false

        val finalSource = source
            .let { mergeExternalSources(it, factory) }
            .let {
                AdsMediaSourceFactory.create(
                    it,
                    entry!!,
                    player,
                    playerView,
                    adsEventListener
                )
            }

        player.setMediaSource(finalSource)
        player.prepare()
        player.playWhenReady = autoplay
    }

    /**
     * liveOffsetMs is a distance behind the live edge, as returned by getLiveWindowPosition().
     * Zero jumps straight to the default position and sends no seek-started notification.
     */
    private fun seekWithinLive(liveOffsetMs: Long) {
        if (liveOffsetMs == 0L)
            player.seekToDefaultPosition()
        else {
            val window = Timeline.Window()
            player.currentTimeline.getWindow(0, window)
            val defaultPosition = window.defaultPositionMs
            notifySeekStarted(liveOffsetMs)
            // The offset is measured back from the live edge, so the target is the default
            // position minus that offset. Example: default position 60000 and liveOffsetMs = 15000
            // seek to 45000.
            player.seekTo(defaultPosition - liveOffsetMs)
        }
        // Explicitly update the timeline timestamp after the seek
        lastTimelineUpdateTime = SystemClock.elapsedRealtime()
    }

    /**
     * Acts only on live windows when live seeking is disabled. Otherwise it does nothing.
     */
    private fun seekToLiveEdge() {
        if (!liveSeekEnabled && player.isCurrentWindowLive) {
            // We have a seek bar, but we're not allowed to seek over it, so we have to reset to the default position
            APLogger.debug(TAG, "Seeking live content to live edge")
            player.seekToDefaultPosition()
        }
    }


    /**
     * Set by a seek discontinuity that arrives while buffering. Cleared by finishSeek(), stop()
     * and open().
     */
    private var seeking = false

    /**
     * Uses the position from the discontinuity when there is one, otherwise the raw content
     * position, which is not converted to a live offset.
     */
    private fun finishSeek(explicitPosition: Long? = null) {
        seeking = false
        val currentPosition = explicitPosition ?: player.contentPosition
        APLogger.debug(TAG, "onSeekProcessed: $currentPosition")
        boundListener?.apply {
            sendSeekProcessed(currentPosition, player.contentDuration, contentSeekableDuration, player.isCurrentWindowLive)
        }
    }

    /**
     * Sends the current position, which for live is the offset from the edge, together with the
     * requested target.
     */
    private fun notifySeekStarted(position: Long) {
        boundListener?.apply {
            onSeekStarted(contentPosition, position, contentDuration, contentSeekableDuration, isCurrentWindowLive)
        }
    }

    /**
     * Pauses and rewinds to 0 rather than releasing, so the prepared source stays loaded. The
     * notification and the playback service are stopped.
     */
    override fun stop() {

        verifyMainThread {
            player.playWhenReady = false
            this.seeking = false
            player.seekTo(0)
            NotificationMediaControlsHelper.dismiss()
            context.stopService(Intent(context, PlayerService::class.java))
        }
    }

    /**
     * Does nothing if the same view and listener are already bound. A previous view is detached
     * first, so the old listener stops receiving player events.
     */
    override fun attach(view: PlayerView, listener: IPlayer.CombinedEventListener) {
        if (playerView == view && boundListener == listener) return

        APLogger.debug(TAG, "Attaching player to view")

        verifyMainThread {

            playerView?.let { detach(it) }

            playerView = view
            boundListener = listener

            reattachView()
        }
    }

    /**
     * Needs playerView and boundListener to be set first. It also marks the tracks as updated and
     * starts the progress ticker.
     */
    private fun reattachView() {
        boundListener?.apply { player.addListener(this) }
        playerView?.let { it.player = player }
        playerView?.let { mediaSessionTracker.attach(it) }

        trackManager.markUpdated()
        startProgressUpdates()
    }




    /**
     * The console handler registered at construction is removed, and the notification manager is
     * unbound before the player and session are released. After this the instance cannot be used
     * again.
     */
    override fun release() {

        verifyMainThread {

            stopProgressUpdates()
            ConsoleCommands.getInstance().unregister(consoleCommandReceiver)
            NotificationMediaControlsHelper.dismiss()
            notificationManager?.setPlayer(null)
            notificationManager = null
            context.stopService(Intent(context, PlayerService::class.java))

            player.release()
            mediaSession?.release()
        }
    }

    /**
     * Registered as soon as the instance is constructed. Only release() unregisters it.
     */
    private val consoleCommandReceiver = ConsoleCommandHandler(this).also {
        ConsoleCommands.getInstance().register(it)
    }

    /**
     * Turning this on snaps to the live edge at once, but only when live seeking is disabled, as
     * seekToLiveEdge() requires.
     */
    override fun enableLiveCatchUp(enabled: Boolean) {
        liveCatchUpEnabled = enabled
        if (enabled) {
            seekToLiveEdge()
        }
    }

    /**
     * Turning live seeking off moves live content back to the edge straight away.
     */
    override fun enableLiveSeeking(enabled: Boolean) {
        liveSeekEnabled = enabled
        if (!enabled) {
            seekToLiveEdge()
        }
    }

    /**
     * Enabling starts the notification only if none exists, and startNowPlaying() also needs a
     * media session. Disabling removes the notification, unbinds the player from it and stops the
     * service.
     */
    override fun enableNowPlaying(enabled: Boolean) {
        this.nowPlayingEnabled = enabled
        if (nowPlayingEnabled) {
            if (notificationManager == null) {
                startNowPlaying()
            }
        } else if (notificationManager != null) {
            NotificationMediaControlsHelper.dismiss()
            notificationManager?.setPlayer(null)
            notificationManager = null
            context.stopService(Intent(context, PlayerService::class.java))
        }
    }

    override fun enableSubtitles(enabled: Boolean) {
        trackManager.setTextEnabled(enabled)
        // INVISIBLE hides the subtitles but keeps the view's space in the layout.
        playerView?.subtitleView?.visibility = if (enabled) View.VISIBLE else View.INVISIBLE
    }


    /**
     * Video on demand moves forward, capped at seekableDuration. For live content the offset
     * shrinks the distance behind the edge. Example: 30000 behind with a 10000 offset gives 20000,
     * and the result never goes below 0, the edge.
     */
    override fun ff(offset: Long) {
        if (player.isPlayingAd) {
            APLogger.debug(TAG, "Seeking during ad, ignored")
            return
        }
        if (!player.isCurrentWindowLive) {
            seekTo((player.currentPosition + offset).coerceAtMost(seekableDuration))
        } else if (!liveSeekEnabled) {
            APLogger.warn(TAG, "Seeking on live content with liveSeekEnabled: false, ignoring")
        } else {
            val now = getLiveWindowPosition()
            val desiredTime = (now - offset).coerceAtLeast(0L)
            seekWithinLive(desiredTime)
        }
    }


    override val bufferedPosition: Long get() {
        return player.bufferedPosition
    }

    override val contentDuration: Long get() {
        return player.contentDuration
    }

    /**
     * For live windows this is the distance behind the edge, not a timeline position.
     */
    override val contentPosition: Long get() {
        return if (!player.isCurrentWindowLive) player.contentPosition else getLiveWindowPosition()
    }

    /**
     * Returns the full content duration. It does not check whether the window is seekable, unlike
     * seekableDuration.
     */
    override val contentSeekableDuration: Long get() {
        return player.contentDuration
    }

    override val currentPosition: Long get() {
        return if (!player.isCurrentWindowLive) player.currentPosition else getLiveWindowPosition()
    }

    override val duration: Long get() {
        return player.duration
    }

    /**
     * Runs once per prepared source, the first time loading stops on a live window while no ad
     * plays. The flag is set even when seekToLiveEdge() makes no move because live seeking is
     * enabled.
     */
    override fun onIsLoadingChanged(isLoading: Boolean) {
        super.onIsLoadingChanged(isLoading)
        if (!isLoading && isCurrentWindowLive && !isPlayingAd && !initialLiveResetDone) {
            APLogger.info(TAG, "Performing initial live position reset")
            seekToLiveEdge()
            initialLiveResetDone = true
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        super.onPlayWhenReadyChanged(playWhenReady, reason)
        // Always reset the resumeAfterSuppression, it's redundant when we've kicked playback again
        if (playWhenReady)
            resumeAfterSuppression = false
    }

    /**
     * Any state outside ExoPlayer's four values throws. The listener receives playWhenReady along
     * with the converted state.
     */
    override fun onPlaybackStateChanged(state: Int) {

        playbackState = state

        val convertedState: IPlayer.PlayerState =
            when (state) {
                Player.STATE_IDLE -> IPlayer.PlayerState.IDLE
                Player.STATE_BUFFERING -> IPlayer.PlayerState.BUFFERING
                Player.STATE_READY -> IPlayer.PlayerState.READY
                Player.STATE_ENDED -> IPlayer.PlayerState.ENDED
                else -> throw IllegalArgumentException("Unknown state: $state")
            }

        boundListener?.apply { onPlayerStateChanged(player.playWhenReady, convertedState) }

        // A pending seek is treated as finished once the player leaves the buffering state
        if (seeking && Player.STATE_BUFFERING != state) {
            finishSeek()
        }
    }


    /**
     * Reasons other than these two leave resumeAfterSuppression unchanged.
     */
    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
        super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason)
        APLogger.info(TAG, "OnPlaybackSuppressionReasonChanged: $playbackSuppressionReason")
        when (playbackSuppressionReason) {

            // Playback transitions to SUPPRESSION_REASON_NONE
            // Namely, this resumes playback we force paused due to transient audio focus loss
            Player.PLAYBACK_SUPPRESSION_REASON_NONE -> if (resumeAfterSuppression) play()
            Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS ->
                // We've lost transient focus - remember whether playback should resume afterwards
                resumeAfterSuppression = this.playWhenReady
        }
    }

    /**
     * Only the behind-live-window error triggers recovery here. Other errors get no handling in
     * this method.
     */
    override fun onPlayerError(error: PlaybackException) {
        // Behind the live window: seek to the default position and prepare again
        if (PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW == error.errorCode) {
            player.seekToDefaultPosition()
            player.prepare()
        }
    }

    /**
     * A seek discontinuity while buffering opens a seek, and one in any other state closes it at
     * the new position. Discontinuities for other reasons close a pending seek only while an ad is
     * playing.
     */
    override fun onPositionDiscontinuity(
        oldPosition: PositionInfo,
        newPosition: PositionInfo,
        reason: Int
    ) {
        when (reason) {
            Player.DISCONTINUITY_REASON_SEEK -> {
                if (playbackState == Player.STATE_BUFFERING) {
                    // This event is likely to come first to signal the start of a seek
                    seeking = true
                } else {
                    // This event is likely to come second to signal that we've reached our destination
                    finishSeek(newPosition.positionMs)
                }
            }
            else -> if (seeking && player.isPlayingAd) {
                finishSeek()
            }
        }
    }

    /**
     * Records when the live window was last refreshed, for getLiveWindowPosition().
     */
    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        super.onTimelineChanged(timeline, reason)
        lastTimelineUpdateTime = SystemClock.elapsedRealtime()
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
    }

    /**
     * Returns 0 while an ad plays or when the window cannot be seeked. Otherwise it returns the
     * content duration.
     */
    override val seekableDuration: Long get() {
        return if (!player.isPlayingAd && player.isCurrentWindowSeekable) player.contentDuration else 0L
    }

    /**
     * Rebuilt from the track selector on every read.
     */
    override val tracksState: TracksState get() {
        return trackManager.buildTrackInfo()
    }

    /**
     * Forwards track changes to the bound listener. The update is dropped when no listener is
     * attached.
     */
    fun onTracksChanged(tracksState: TracksState) {
        boundListener?.onTracksChanged(tracksState)
    }

    override val videoFormat: Format? get() {
        return player.videoFormat

    }

    override val isCurrentWindowLive: Boolean get() {
        return player.isCurrentWindowLive
    }

    override val isPlaying: Boolean get() {
        return player.isPlaying
    }

    override val isPlayingAd: Boolean get() {
        return player.isPlayingAd
    }

    override val isSeeking: Boolean get() {
        return seeking
    }


    /**
     * Seek, suppression and timeline state is reset before validation, so a rejected entry still
     * clears them. An offline source is looked up by the entry's id first, then by its URI. If a
     * DRM config names no known scheme, the manager is null and the stream is built without DRM.
     */
    override fun open(entry: Map<String, Any?>) {
        this.entry = entry

        lastTimelineUpdateTime = -1L
        resumeAfterSuppression = false
        seeking = false


        validateEntry()

        val sourceUri = Uri.parse(sourceUrl)

        val offlineSource = (entry["id"]?.let { OfflineSources.byId(it.toString()) }
            ?: OfflineSources.byUri(sourceUri))

        verifyMainThread {

            val factory = createHttpDataSourceFactory()

            val source: MediaSource
            if (offlineSource != null) {
                source = offlineSource
            } else {
                val drmConfig = EntryHelpers.getDrmConfig(entry)

                source = if (drmConfig.isNullOrEmpty()) {
                    createMediaSource(sourceUri, factory, null)
                } else {
                    val drmManager = createDrmSessionManager(drmConfig, factory)
                    createMediaSource(sourceUri, factory, drmManager)
                }

            }

            prepareMediaSource(source, factory)
            startNowPlaying()
        }
    }

    override fun rw(offset: Long) {
        if (player.isPlayingAd) {
            APLogger.debug(TAG, "Seeking during ad, ignored")
            return
        }
        if (!player.isCurrentWindowLive) {
            seekTo((player.currentPosition - offset).coerceAtLeast(0L))
        } else if (!liveSeekEnabled) {
            APLogger.warn(TAG, "Seeking on live content with liveSeekEnabled: false, ignoring")
        } else {
            val now = getLiveWindowPosition()
            val desiredTime = (now + offset).coerceAtMost(seekableDuration)
            seekWithinLive(desiredTime)
        }
    }

    /**
     * For live windows positionMs is read as an offset behind the live edge, not an absolute
     * position. The work runs on the main thread, so an ad check there can drop the request after
     * the caller has returned.
     */
    override fun seekTo(positionMs: Long) {

        verifyMainThread {
            APLogger.debug(TAG, "Seeking to $positionMs")

            if (player.isPlayingAd) {
                APLogger.debug(TAG, "Seeking during ad, ignored")
                return@verifyMainThread
            }


            if (!player.isCurrentWindowLive) {
                notifySeekStarted(positionMs)
                player.seekTo(positionMs)
            } else if (!liveSeekEnabled) {
                APLogger.warn(TAG, "Seeking on live content with liveSeekEnabled: false, ignoring")
            } else {
                seekWithinLive(positionMs)
            }
        }
    }

    override fun selectAudioTrackById(trackId: String) {
        trackManager.selectAudioTrackById(trackId)
    }

    /**
     * A null or empty id means subtitles off. While trackManager.isUpdateAllowed is true that
     * request is ignored. A real id selects the track and shows the subtitle view.
     */
    override fun selectTextTrackById(trackId: String?) {
        if (null == trackId || trackId.isEmpty()) {
            // No-op if we don't yet have DM setting applied
            if (trackManager.isUpdateAllowed) {
                APLogger.debug(TAG, "Text track off command ignored: initial properties are not yet updated on RN")
                return
            }
            enableSubtitles(false)
            return
        }
        trackManager.selectTextTrackById(trackId)
        enableSubtitles(true)
    }

    override fun selectVideoTrackById(trackId: String?) {
        trackManager.selectVideoTrackById(trackId)
    }

    override fun setAudioLanguage(languageCode: String?) {
        trackManager.setPreferredAudioLanguage(languageCode)
    }

    override fun setAutoplay(autoplay: Boolean) {
        this.autoplay = autoplay
    }

    override fun setMuted(muted: Boolean) {
        val volume = if (muted) 0.0f else 1.0f
        player.volume = volume
    }

    /**
     * The setter goes through play() and pause(), so setting it true also applies live catch-up.
     */
    override var playWhenReady: Boolean
        get() {
            return player.playWhenReady
        }
        set(playWhenReady) {
            if (playWhenReady) play() else pause()
        }

    override fun setTextLanguage(languageCode: String?) {
        trackManager.setPreferredTextLanguage(languageCode)
    }

    override fun setUserAgent(userAgent: String) {
        this.userAgent = userAgent
    }

    override fun setVideoRate(rate: Float) {
        // The one-argument constructor changes speed only and keeps pitch at 1.0.
        val params = PlaybackParameters(rate)
        player.playbackParameters = params
    }

    /**
     * True only off TV, when no video format is loaded (audio only) and a notification manager
     * exists.
     */
    override fun canPlayInBackground(): Boolean {
        return !OSUtil.isTv() && (player.videoFormat == null && notificationManager != null)
    }

    /**
     * Ignores views that are not the one currently bound.
     */
    override fun detach(view: PlayerView) {

        verifyMainThread {
            if (view == playerView) {
                APLogger.debug(TAG, "Detaching player from view")
                detachPlayer()
                playerView = null
                boundListener = null
            }
        }
    }

    override fun enableAutoAudioTrackSelection(enabled: Boolean) {
        trackManager.updatePreferredAudioLanguages(enabled)
    }

    /**
     * With live catch-up on, playback resumes from the live edge when live seeking is disabled.
     */
    override fun play() {

        verifyMainThread {
            if (liveCatchUpEnabled) seekToLiveEdge()
            player.playWhenReady = true
        }
    }

    override fun pause() {

        verifyMainThread {
            player.playWhenReady = false
        }
    }

    /**
     * Declares no members, so the ads layer gets every default from AdsEventListener.
     */
    private val adsEventListener: AdsEventListener = object : AdsEventListener {
    }
    /**
     * Returns early if a notification already exists, now-playing is off or there is no media
     * session. The service is started in the foreground on Android O and later. Posted
     * notifications are forwarded to the external listener. A user dismissal pauses playback and
     * tears the notification and service down.
     */
    private fun startNowPlaying() {

        if (notificationManager != null) return

        if(!nowPlayingEnabled) return

        if(mediaSession == null) return

        val intent = Intent(context.applicationContext, PlayerService::class.java)

        val listener = object : PlayerNotificationManager.NotificationListener {
            override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
                notificationListener?.onNotificationPosted(notificationId, notification, ongoing)
            }

            override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
                if (dismissedByUser) {
                    pause()
                    NotificationMediaControlsHelper.dismiss()
                    notificationManager?.setPlayer(null)
                    notificationManager = null
                    context.stopService(intent)
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }

        notificationManager = NotificationMediaControlsHelper.createNotificationManager(
            this,
            context,
            mediaSession!!,
            listener
        ).also { it.setPlayer(player) }
    }

    /**
     * Only receives posted notifications, forwarded from the listener built in startNowPlaying().
     */
    fun setNotificationListener(listener: PlayerNotificationManager.NotificationListener?) {
        notificationListener = listener
    }

    /**
     * Widevine is chosen over PlayReady when both keys exist. A present key whose value getMap()
     * returns as null fails on the !! operator.
     */
    private fun createDrmSessionManager(
        drmConfig: HashMap<String, *>,
        factory: HttpDataSource.Factory
    ): DefaultDrmSessionManager? {
        return when {
            drmConfig.containsKey("widevine") ->
                buildDrmSessionManager(C.WIDEVINE_UUID, getMap(drmConfig, "widevine")!!, factory)
            drmConfig.containsKey("playready") ->
                buildDrmSessionManager(C.PLAYREADY_UUID, getMap(drmConfig, "playready")!!, factory)
            else -> {
                APLogger.error(TAG, "No known DRM schemes in ${drmConfig.keys.joinToString(", ")}")
                null
            }
        }
    }

    /**
     * Needs a license_url in the scheme config, otherwise it returns null. An extensions map with
     * custom_data adds it as the customdata key-request header, and a missing integration type is
     * only logged. Sessions are built in single-session mode.
     */
    private fun buildDrmSessionManager(
        uuid: UUID,
        schemeConfig: Map<String, *>?,
        factory: HttpDataSource.Factory
    ): DefaultDrmSessionManager? {
        val licenseUrl = schemeConfig?.get("license_url")?.toString()
        return if (schemeConfig == null || licenseUrl == null) {
            APLogger.error(TAG, "Missing ksm_server_url key")
            null
        } else {
            val drmCallback = HttpMediaDrmCallback(licenseUrl, factory)
            // KeyOS extension integration
            val extensions = schemeConfig["extensions"] as? Map<*, *>
            if (extensions != null) {
                val integration = extensions["integration"] as String?
                val customData = extensions["custom_data"] as String?
                if (customData != null) {
                    if (integration == null || integration.isEmpty()) {
                        APLogger.error(TAG,"DRM integration type is missing, but custom_data is present, assuming KeyOS")
                    }
                    drmCallback.setKeyRequestProperty("customdata", customData)
                }
            }

            val provider = ExoMediaDrm.AppManagedProvider(FrameworkMediaDrm.newInstance(uuid))

            DefaultDrmSessionManager
                .Builder()
                .setUuidAndExoMediaDrmProvider(uuid, provider)
                .setMultiSession(false)
                .build(drmCallback)
        }
    }

    /**
     * The format is picked in order: HLS, then DASH, then progressive, then AutoStreamFactory,
     * using the URI and the entry's content type. DASH manifests are read with
     * DashRoleSchemeFallback. A DRM provider is attached only when a manager is given.
     */
    private fun createMediaSource(
        uri: Uri,
        factory: HttpDataSource.Factory,
        manager: DefaultDrmSessionManager?
    ): MediaSource {
        val entry = entry
        val content = entry?.let {
            getMap(it, "content")
        }
        val typeValue = content?.get("type") as? String

        val sourceAsString = uri.toString()

        val mediaSourceFactory = when {
            MediaSourceDetector.isHlsUri(sourceAsString, typeValue) ->
                HlsMediaSource.Factory(factory)
            MediaSourceDetector.isDashUri(sourceAsString, typeValue) -> {
                DashMediaSource.Factory(factory).apply {
                    setManifestParser(DashRoleSchemeFallback())
                }
            }
            MediaSourceDetector.isProgressiveMedia(uri, typeValue) ->
                ProgressiveMediaSource.Factory(factory)
            else ->
                AutoStreamFactory(factory)
        }

        manager?.let {
            mediaSourceFactory.setDrmSessionManagerProvider {
                drmSessionProvider(manager, it)
            }
        }

        return mediaSourceFactory.createMediaSource(
            MediaItem.fromUri(uri)
        )
    }

    /**
     * Does nothing if a live subscription already exists. Ticks come every second on the main
     * thread, pass through shouldReportProgress() and then go to reportProgress().
     */
    private fun startProgressUpdates() {
        val disposable = progressDisposable
        if (disposable != null && !disposable.isDisposed) {
            return
        }

        progressDisposable = Observable.interval(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .filter{ shouldReportProgress(this, it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe {
                reportProgress(this, it)
            }
    }

    /**
     * Returns false when the plugin configuration or the stop_playback_on_task_removal key is
     * missing.
     */
    fun shouldStopOnTaskRemoval(): Boolean {
        return QuickBrickPlayerPlugin.getConfiguration()?.get("stop_playback_on_task_removal")?.let {
            StringUtil.booleanValue(it)
        } ?: false
    }

    /**
     * Clears the field before disposing, so the next startProgressUpdates() always creates a new
     * subscription.
     */
    private fun stopProgressUpdates() {
        progressDisposable?.apply {
            progressDisposable = null
            dispose()
        }
    }
}
