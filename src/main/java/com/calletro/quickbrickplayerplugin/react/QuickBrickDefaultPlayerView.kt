/*
 * Hosts a shared media player inside a React Native view and turns the player's callbacks into
 * events for JS and for sender plugins. The player lives in the LiveData of a PlayerHolder. The
 * first view to start creates it, and each view holds it between acquire() in init and release()
 * in onDetachedFromRN. While the view is attached to a window it observes that LiveData, and
 * onChanged attaches the PlayerView and decides whether to reopen, replay or start the current
 * entry. Player state callbacks go through QuickBrickPlayer's event methods, and sender plugins
 * get them through a lazily built SenderPluginAdapter. An activity lifecycle observer pauses
 * playback in the background and drives the picture-in-picture events.
 */
package com.calletro.quickbrickplayerplugin.react

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.player.PlayerHolder
import app.player.getMap
import com.calletro.player_protocol.api.PlayerEventCompletionListener
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerDependencyPluginManager
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerSenderPlugin
import com.calletro.quickbrickplayerplugin.api.IPlayer
import com.calletro.quickbrickplayerplugin.api.PiPHandler
import com.calletro.quickbrickplayerplugin.api.VideoPlayerEvent
import com.calletro.quickbrickplayerplugin.helper.EntryHelpers
import com.calletro.quickbrickplayerplugin.playerexo.PlayerExo
import com.calletro.util.APLogger
import com.calletro.util.OSUtil
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.ui.PlayerView
import com.calletro.quickbrickplayerplugin.R
import subtitles.SubtitleSettings
import tracks.TracksState
import utils.PlayerUtils

/**
 * Acts as four things at once: a FrameLayout that holds the inflated PlayerView, an Observer of
 * the shared player LiveData, an activity lifecycle observer, and the player's combined event
 * listener.
 */
class QuickBrickDefaultPlayerView(context: Context) : FrameLayout(context),
    Observer<IPlayer>,
    QuickBrickPlayer,
    LifecycleEventObserver,
    IPlayer.CombinedEventListener {

    /**
     * The entry most recently set from JS, or taken over from a player that was already playing;
     * onChanged uses it to decide between reopening and replaying load info.
     */
    private var playableEntry: Map<String, Any?>? = null
    /**
     * The last buffering state reported to JS. setBuffering emits only when this changes, so it is
     * reset to false before opening a new entry, which lets the next BUFFERING state emit again.
     */
    private var isBuffering = false
    private val videoView: PlayerView
    /**
     * The root of the inflated layout; it is passed as senderView, and no sender adapter is built
     * while it is null.
     */
    private var inflatedView: View? = null
    private val layoutRunnable: Runnable
    /**
     * Built lazily by getOrCreateSenderAdapter, then reused until onDetachedFromRN clears it.
     */
    private var senderAdapter: SenderPluginAdapter? = null
    /**
     * Set from the holder in init and replaced on each LiveData change; it is null after
     * onDetachedFromRN, so later callbacks that go through player?. do nothing.
     */
    var player: IPlayer? = null

    //pip
    private var pipAllowed = false
    private var pipHandler: PiPHandler? = null

    /**
     * The PiP mode seen at the previous lifecycle check; onPipLifecycleStateChange compares it
     * with the current mode to tell entering, leaving and closing apart.
     */
    var isPlayerInPipState = false
    var playerId: String = ""
    private var inlineMode = true
    var accessibilityProps: HashMap<String, Any> = HashMap()
    /**
     * Obtained through PlayerHolder.getOrCreate(); this view calls acquire() once in init and
     * release() once in onDetachedFromRN, and those two calls must stay paired.
     */
    private val playerHolder = PlayerHolder.getOrCreate()

    override fun onProgressUpdate(
        position: Long,
        bufferedPosition: Long,
        seekableDuration: Long,
        duration: Long,
        isLiveStream: Boolean
    ) {
        // Progress goes to JS first, then to sender plugins, which get only the position and
        // duration.
        super<QuickBrickPlayer>.onProgressChange(
            position,
            bufferedPosition,
            seekableDuration,
            duration,
            isLiveStream
        )

        player?.let {
            getOrCreateSenderAdapter(it)?.let {
                PlayerDependencyPluginManager.playerProgressUpdate(it, position, duration)
            }
        }
    }

    /**
     * Runs when the holder publishes a player, including the current value delivered when
     * observing starts. A null player ends playback. Otherwise the video output is attached here
     * before any event is sent.
     */
    override fun onChanged(t: IPlayer?) {
        player = t
        if (t == null) {
            onEnd()
            return
        }
        t.attach(videoView, this)
        // A player that is already playing, for example one another view started, is not reopened.
        // The view adopts its entry and replays the load, track and plugin-created events so JS
        // catches up.
        if (t.isPlaying) {
            playableEntry = t.entry
            sendLoadEvent(t)
            t.tracksState?.let { onTracksChanged(it) }
            getOrCreateSenderAdapter(t)?.let {
                PlayerDependencyPluginManager.playerDidCreate(it)
            }
            return
        }
        // When the player is not playing and this view has no entry yet, only the attach above
        // happens.
        playableEntry?.let {
            // Example: the JS entry has id "a" and the player holds id "b", so the player opens
            // "a". If both hold "a" with equal content, only the load info is replayed.
            if (isDifferentEntry(it)) {
                isBuffering = false
                getOrCreateSenderAdapter(t)?.let {
                    PlayerDependencyPluginManager.playerDidCreate(it)
                }
                sendLoadStart(it)
                player?.open(it)
            } else {
                sendLoadEvent(t)
                t.tracksState?.let { onTracksChanged(it) }
                getOrCreateSenderAdapter(t)?.let {
                    PlayerDependencyPluginManager.playerDidCreate(it)
                }
            }
        }
    }

    /**
     * The PiPHandler is made once per view and reused. Nothing happens when PiP is not allowed or
     * there is no current activity.
     */
    override fun enterPiPIfNecessary() {
        if (pipAllowed) {
            (context as ThemedReactContext).currentActivity?.let {
                if (pipHandler == null) {
                    pipHandler = PiPHandler(it, this)
                }
                pipHandler?.enterPipMode()
            }
        }
    }

    /**
     * Registered on the activity lifecycle. PiP is attempted when the activity pauses, and the PiP
     * state is re-evaluated on every lifecycle event. Below API 26 there is no PiP.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // In the background only what may play there (audio with a now-playing notification,
        // not on TV) goes on playing.
        if (event == Lifecycle.Event.ON_STOP && player?.canPlayInBackground() == false) {
            // canPlayInBackground() == false also rules out the null case, so with no player
            // nothing is called.
            player?.pause()
        }
        // PiP needs API 26. There, PiP is tried on pause, and every lifecycle event re-evaluates
        // the PiP state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (event == Lifecycle.Event.ON_PAUSE) {
                enterPiPIfNecessary()
            }
            onPipLifecycleStateChange(source.lifecycle.currentState)
        }
    }

    /**
     * This and the similar overrides below only delegate to QuickBrickPlayer's implementation,
     * chosen explicitly with super<QuickBrickPlayer>.
     */
    override fun onFullscreenPlayerWillPresent() {
        super<QuickBrickPlayer>.onFullscreenPlayerWillPresent()
    }

    override fun onFullscreenPlayerDidDismiss() {
        super<QuickBrickPlayer>.onFullscreenPlayerDidDismiss()
    }

    override fun onFullscreenPlayerWillDismiss() {
        super<QuickBrickPlayer>.onFullscreenPlayerWillDismiss()
    }

    override fun onFullscreenPlayerDidPresent() {
        super<QuickBrickPlayer>.onFullscreenPlayerDidPresent()
    }

    override fun sendEvent(event: VideoPlayerEvent, params: WritableMap?) {
        super<QuickBrickPlayer>.sendEvent(event, params)
    }

    init {
        // The !! throws if no inflater is found. The layout is chosen per device by
        // isAmazonFireTv.
        val layoutInflater = OSUtil.getLayoutInflater(context)
        // Fire TV devices of model AFTT use the texture based layout
        inflatedView = layoutInflater!!.inflate(
            if (isAmazonFireTv()) {
                R.layout.video_view_texture
            } else {
                R.layout.video_view_surface
            }, null
        )

        // The chosen layout must contain a PlayerView with the id video_view, or construction
        // fails here.
        videoView = inflatedView!!.findViewById<PlayerView>(R.id.video_view)!!
        addView(inflatedView)

        // Only the first view to find the holder empty creates the player. It uses the application
        // context, so the shared player keeps no reference to this view's activity.
        if (playerHolder.getPlayerLiveData().value == null) {
            playerHolder.getPlayerLiveData().value = PlayerExo(context.applicationContext)
        }
        player = playerHolder.getPlayerLiveData().value
        // Balanced by release() in onDetachedFromRN.
        playerHolder.acquire()

        // The screen stays on by default until setPlayableItem decides from the entry.
        setKeepScreenOn(true)

        PlayerUtils.getUserAgent()?.let { ua ->
            player?.setUserAgent(ua)
        }

        // Padding comes from a dimension resource and is applied to all four sides. The subtitle
        // view starts INVISIBLE.
        val padding =
            context.resources.getDimensionPixelOffset(R.dimen.subtitles_padding)
        videoView.subtitleView?.setPadding(padding, padding, padding, padding)
        videoView.subtitleView?.visibility = View.INVISIBLE
        player?.attach(videoView, this)
        // Posted so it runs on the view's message queue after construction. Subtitles are enabled
        // only when SubtitleSettings has a stored selection.
        post {
            enableSubtitlesIfAvailable()
        }
        // At this point inlineMode is still true, so the inline flags are applied.
        applyDisplayFlags()
        (context as ThemedReactContext).currentActivity?.let {
            (it as? AppCompatActivity)?.let {
                // Only an AppCompatActivity gets the observer. Under any other activity there is
                // no background pause and no lifecycle-driven PiP handling.
                it.lifecycle?.addObserver(this)
            }

        }

        // Re-measures and lays out the view after each layout request
        layoutRunnable = Runnable {
            // Posted from requestLayout. It measures the view exactly at its current width and
            // height, then lays it out at its current bounds, so the children are laid out again
            // even without a new parent layout pass.
            measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(
                    height, MeasureSpec.EXACTLY
                )
            )
            layout(left, top, right, bottom)
        }
    }

    /** Tells JS which entry starts loading: its source URL, its id and whether it has ads. */
    private fun sendLoadStart(entry: Map<String, Any?>) {
        // Missing fields become empty strings. Example: {"id": 7, "content": {"src": "v.m3u8"}}
        // with no ads URL gives onLoadStart("v.m3u8", "7", false).
        onLoadStart(
            getMap(entry, "content")?.get("src")?.toString() ?: "",
            entry["id"]?.toString() ?: "",
            EntryHelpers.getAdsUrl(entry) != null
        )
    }

    private fun enableSubtitlesIfAvailable() {
        player?.enableSubtitles(SubtitleSettings.getSelection() != null)
    }

    /**
     * Used to tell a user closing the PiP window apart from the screen turning off, since both
     * stop the activity.
     */
    private fun isScreenInteractive(context: Context): Boolean {
        val powerManager: PowerManager =
            context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isInteractive
    }

    /**
     * Does nothing while the player has no tracksState. Otherwise it sends onLoad and then
     * onProgressUpdate from the same snapshot, so progress also reaches sender plugins.
     */
    private fun sendLoadEvent(player: IPlayer) {
        player.tracksState?.let {
            val availableSubtitles = Arguments.createArray()
            val availableAudio = Arguments.createArray()
            val availableVideos = Arguments.createArray()

            // The arguments go in the order audio, subtitles, videos, which differs from the order
            // the arrays are declared in above.
            PlayerUtils.fillAvailableTracks(
                it,
                availableAudio,
                availableSubtitles,
                availableVideos
            )

            val videoFormat = player.videoFormat
            val contentDuration = player.contentDuration
            val contentPosition = player.contentPosition
            val isLive = player.isCurrentWindowLive
            val bufferedPosition = player.bufferedPosition
            val contentSeekableDuration = player.contentSeekableDuration

            // Width and height are 0 when the player has no video format yet.
            onLoad(
                contentDuration,
                contentPosition,
                contentSeekableDuration,
                videoFormat?.width ?: 0,
                videoFormat?.height ?: 0,
                availableAudio, availableSubtitles, availableVideos,
                isLive
            )

            onProgressUpdate(
                contentPosition,
                bufferedPosition,
                contentSeekableDuration,
                contentDuration,
                isLive
            )
        }
    }

    /**
     * Called from init, setPlayableItem, play, pause and every onLayout, so a change to inlineMode
     * shows at the next of these. Both branches set short-edge cutout mode on API 28 and above.
     */
    private fun applyDisplayFlags() {
        if (inlineMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                (context as ThemedReactContext).currentActivity?.let {
                    val attributes = it.window?.attributes
                    if (attributes != null) {
                        attributes.layoutInDisplayCutoutMode =
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    }
                }
            }
            // Inline mode shows the system bars.
            systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                (context as ThemedReactContext).currentActivity?.let {
                    val attributes = it.window?.attributes
                    if (attributes != null) {
                        attributes.layoutInDisplayCutoutMode =
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    }
                }
            }
            // Fullscreen mode hides the status and navigation bars, lays content out behind them,
            // and uses sticky immersive mode, so bars shown by a swipe hide again.
            val mode =
                View.SYSTEM_UI_FLAG_LOW_PROFILE or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            systemUiVisibility = mode
        }
    }

    override fun requestLayout() {
        super.requestLayout()
        // Each layout request also queues layoutRunnable.
        post(layoutRunnable)
    }

    fun setSource(source: ReadableMap) {
        TODO("Not implemented")
    }

    override fun setPiPAllowed(allowed: Boolean) {
        pipAllowed = allowed
    }

    /**
     * Stored only; it takes effect at the next applyDisplayFlags call.
     */
    override fun setInline(inline: Boolean) {
        inlineMode = inline
    }

    /**
     * The entry is stored even when it is empty, which is only logged. A playing player keeps
     * playing an equal entry, so setting the same item again does not restart it.
     */
    override fun setPlayableItem(entry: ReadableMap) {
        playableEntry = entry.toHashMap()
        if (playableEntry?.isNotEmpty() == true) {
            playableEntry?.let {
                player?.let { player ->
                    if (!player.isPlaying || isDifferentEntry(it)) {
                        isBuffering = false
                        sendLoadStart(it)
                        player.open(it)
                    }
                }
                // On TV the screen always stays on. Elsewhere it stays on only for entries that
                // are not audio.
                setKeepScreenOn(shouldKeepScreenOn(it))
            }
        } else {
            APLogger.error("QuickBrickDefaultPlayerView", "Null or empty entry passed to the player")
        }
        applyDisplayFlags()
    }

    fun setVideoRate(rate: Float) {
        player?.setVideoRate(rate)
        // JS is told the new rate right after the player is asked to change it, without waiting
        // for the player to confirm.
        onPlaybackRateChange(rate)
    }

    fun play() {
        applyDisplayFlags()
        player?.play()
    }

    fun pause() {
        applyDisplayFlags()
        player?.pause()
    }

    fun stop() {
        player?.stop()
    }

    /**
     * Use this method to resize the player views.
     * @param newResizeMode resize mode.
     */
    fun setResizeMode(newResizeMode: Int) {
        // The value is passed straight to PlayerView.resizeMode.
        videoView.resizeMode = newResizeMode
    }

    /**
     * Teardown when React Native drops the view. Plugins are told of the dismissal before the
     * adapter is cleared; getOrCreateSenderAdapter may build an adapter just for this call. After
     * that the lifecycle and PiP hooks are removed, the output is detached, the observer is
     * removed and the holder is released.
     */
    fun onDetachedFromRN() {
        player?.let { player ->
            getOrCreateSenderAdapter(player)?.let {
                PlayerDependencyPluginManager.playerDidDismiss(it)
            }
        }
        clearSenderAdapter()
        (context as ThemedReactContext).currentActivity?.let {
            (it as? AppCompatActivity)?.let {
                it.lifecycle?.removeObserver(this)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pipHandler?.unregisterReceiver()
            pipHandler = null
        }
        // The output is detached before the holder reference is released, and player is set to
        // null last, so callbacks that arrive later find no player.
        player?.detach(videoView)
        playerHolder.getPlayerLiveData().removeObserver(this)
        playerHolder.release()
        removeAllViews()
        player = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Only observing stops here. The player stays acquired, and onAttachedToWindow starts
        // observing again.
        playerHolder.getPlayerLiveData().removeObserver(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The current activity is cast to LifecycleOwner, which throws if it is null or not a
        // LifecycleOwner. The observer is active only while that activity is started.
        playerHolder.getPlayerLiveData().observe(
            (context as ThemedReactContext).currentActivity as LifecycleOwner,
            this
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        applyDisplayFlags()
    }

    /**
     * At CREATED (activity stopped), if the view was in PiP and the screen is on, the user closed
     * the PiP window. At STARTED or RESUMED, being in PiP sends onPiPEnter, on every such event,
     * and leaving PiP sends onPiPExit. The remembered state is updated last.
     */
    override fun onPipLifecycleStateChange(currentLifecycleState: Lifecycle.State) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val isInPipMode = (context as ThemedReactContext).currentActivity?.let {
                if (it is AppCompatActivity) it.isInPictureInPictureMode else false
            } ?: run {
                false
            }
            /**
             * This code handles pip behavior according to application foreground/background.
             * It instruct when we should change state.
             */
            if (currentLifecycleState == Lifecycle.State.CREATED) {
                if (isPlayerInPipState) {
                    if (isScreenInteractive(context)) {
                        sendEvent(VideoPlayerEvent.onPiPCloseByUser, null)
                        APLogger.debug(
                            "QuickBrickDefaultPlayerView",
                            "PiP - finish event - pip closed by user"
                        )
                    }
                }
            } else if (currentLifecycleState == Lifecycle.State.STARTED ||
                currentLifecycleState == Lifecycle.State.RESUMED
            ) {
                if (isInPipMode) {
                    APLogger.debug("QuickBrickDefaultPlayerView", "PiP - enter pip mode event")
                    sendEvent(VideoPlayerEvent.onPiPEnter, null)
                } else if (isPlayerInPipState) {
                    APLogger.debug(
                        "QuickBrickDefaultPlayerView",
                        "PiP - exit pip mode event - user clicked on maximize button"
                    )
                    sendEvent(
                        VideoPlayerEvent.onPiPExit,
                        null
                    )
                }
            }
            if (isPlayerInPipState != isInPipMode) {
                isPlayerInPipState = isInPipMode
            }
        }
    }



    private fun shouldKeepScreenOn(entry: Map<String, Any?>): Boolean {
        return OSUtil.isTv() || !EntryHelpers.isAudioEntry(entry)
    }

    // An entry is the same only when both its id and its whole content match the current one
    private fun isDifferentEntry(entry: Map<String, Any?>): Boolean {
        // Returns true whenever the player has no entry, because a non-null map never equals null.
        // Two entries with equal ids but different content also count as different.
        return entry["id"] != player?.entry?.get("id") || entry != player?.entry
    }

    /**
     * Every READY state, including the one after rebuffering, marks the view ready, clears
     * buffering, sends a resume when playback should run, and resends the load info.
     */
    private fun onReadyState(isPlayWhenReady: Boolean) {
        onReadyForDisplay()
        setBuffering(false)

        if (isPlayWhenReady) {
            onResume(
                player?.currentPosition ?: 0,
                VideoPlayerEvent.PlayWhenReadyChangeReason.VideoReady.value
            )
        }

        player?.let { player ->
            sendLoadEvent(player)
        }
    }

    private fun onBufferingState() {
        setBuffering(true)
    }

    private fun onIdleState() {
        setBuffering(false)
        // IDLE is reported both as a stall and as a pause at the current position, with reason
        // Idle.
        onPlaybackStalled(player?.currentPosition ?: 0)
        onPause(
            player?.currentPosition ?: 0,
            VideoPlayerEvent.PlayWhenReadyChangeReason.Idle.value
        )
    }

    private fun clearSenderAdapter() {
        senderAdapter = null
    }

    /**
     * With a sender adapter, plugins get a final progress at the full duration, and onEnd waits
     * for their completion callback, whose isPlayNextItem value is not used. Without an adapter,
     * onEnd is sent at once. Without a player, nothing is sent.
     */
    private fun onVideoFinished() {
        APLogger.debug("QuickBrickDefaultPlayerView", "videoFinished")
        isBuffering = false

        player?.let { player ->
            getOrCreateSenderAdapter(player)?.let { senderPlugin ->
                PlayerDependencyPluginManager.playerProgressUpdate(
                    senderPlugin,
                    player.duration,
                    player.duration
                )
                PlayerDependencyPluginManager.playerDidFinishPlayItem(
                    senderPlugin,
                    object : PlayerEventCompletionListener {
                        override fun onFinish(isPlayNextItem: Boolean) {
                            onEnd()
                        }
                    })
            } ?: run {
                onEnd()
            }
        }
    }

    private fun setBuffering(isBuffering: Boolean) {
        // Repeated states are dropped. Example: BUFFERING, BUFFERING, READY emits onBuffer(true)
        // once and then onBuffer(false) once.
        if (this.isBuffering == isBuffering) {
            return
        }
        this.isBuffering = isBuffering
        onBuffer(player?.contentPosition ?: 0, this.isBuffering)
    }

    private fun getOrCreateSenderAdapter(player: IPlayer): SenderPluginAdapter? {
        // Returns the cached adapter if there is one. Otherwise it builds one only when
        // inflatedView and player.playerImpl are both non-null; if either is null it returns null
        // and tries again on the next call.
        senderAdapter = senderAdapter ?: inflatedView?.let { view ->
            player.playerImpl?.let {
                SenderPluginAdapter(
                    senderView = view,
                    senderAdsUrl = player.adsUrl ?: "",
                    pluginPlayerContainer = videoView,
                    playerObject = it
                )
            }
        }
        return senderAdapter
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        APLogger.debug("QuickBrickDefaultPlayerView", "isLoading: $isLoading")
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        APLogger.debug(
            "QuickBrickDefaultPlayerView",
            "playbackParameters: ${playbackParameters.speed}"
        )
    }

    override fun onPlayerError(error: PlaybackException) {
        // Falling behind the live window is ignored. Any other error is logged and sent to JS with
        // its cause, or with the exception itself when it has no cause.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            return
        }
        val message = "onPlayerError error: ${error.errorCodeName}"
        APLogger.error("QuickBrickDefaultPlayerView", message, error.cause ?: error)
        onError(message, error.cause ?: error)
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: IPlayer.PlayerState) {
        // Each playback state goes to its handler, and any other state is ignored.
        when (playbackState) {
            IPlayer.PlayerState.IDLE -> onIdleState()
            IPlayer.PlayerState.BUFFERING -> onBufferingState()
            IPlayer.PlayerState.READY -> onReadyState(playWhenReady)
            IPlayer.PlayerState.ENDED -> onVideoFinished()
            else -> {
            } // do nothing
        }
    }

    override fun onPositionDiscontinuity(reason: Int) {
        APLogger.debug(
            "QuickBrickDefaultPlayerView",
            "onPositionDiscontinuity. reason: $reason"
        )
    }

    /**
     * The seek is reported with the content position and duration, not the overall position.
     */
    fun onSeekProcessed() {
        player?.let {
            val position = it.contentPosition
            APLogger.debug("QuickBrickDefaultPlayerView", "onSeekProcessed: $position")

            sendSeekProcessed(
                position,
                it.contentDuration,
                it.contentSeekableDuration,
                it.isCurrentWindowLive
            )
        }
    }

    override fun onPlayWhenReadyChanged(
        playWhenReady: Boolean,
        reason: Int
    ) {
        player?.let {
            if (playWhenReady) {
                // The player's integer reason is converted to the string reason JS expects through
                // PlayerUtils.
                onResume(it.currentPosition, PlayerUtils.getPlayWhenReadyChangeReason(reason))
            } else {
                onPause(it.currentPosition, PlayerUtils.getPlayWhenReadyChangeReason(reason))
            }
        }
    }

    override fun onTracksChanged(
        availableAudio: WritableArray,
        availableText: WritableArray,
        availableVideos: WritableArray,
        selectedAudioIndex: Int,
        selectedTextIndex: Int,
        selectedVideoIndex: Int,
        isPlayingAd: Boolean
    ) {
        super<QuickBrickPlayer>.onTracksChanged(
            availableAudio,
            availableText,
            availableVideos,
            selectedAudioIndex,
            selectedTextIndex,
            selectedVideoIndex,
            isPlayingAd
        )
    }

    /**
     * Builds the three track arrays from the state and hands them to the array overload. The ad
     * flag is false when there is no player.
     */
    override fun onTracksChanged(tracksState: TracksState) {
        val subs = Arguments.createArray()
        val audio = Arguments.createArray()
        val video = Arguments.createArray()

        PlayerUtils.fillAvailableTracks(tracksState, audio, subs, video)

        this.onTracksChanged(
            audio,
            subs,
            video,
            tracksState.selectedAudioIndex,
            tracksState.selectedTextIndex,
            tracksState.selectedVideoIndex,
            player?.isPlayingAd ?: false
        )
    }

    override val playerView: View
        get() = this

    override fun audioBecomingNoisy() {
        super<QuickBrickPlayer>.audioBecomingNoisy()
    }

    override fun onBuffer(position: Long, isBuffering: Boolean) {
        super<QuickBrickPlayer>.onBuffer(position, isBuffering)
    }

    override fun onCues(cues: List<Cue>) {

    }

    override fun onEnd() {
        super<QuickBrickPlayer>.onEnd()
    }

    override fun onError(message: String, error: Throwable) {
        super<QuickBrickPlayer>.onError(message, error)
    }

    override fun onLoad(
        duration: Long,
        currentPosition: Long,
        seekablePosition: Long,
        naturalWidth: Int,
        naturalHeight: Int,
        availableAudio: WritableArray,
        availableSubtitles: WritableArray,
        availableVideos: WritableArray,
        isLiveStream: Boolean
    ) {
        super<QuickBrickPlayer>.onLoad(
            duration,
            currentPosition,
            seekablePosition,
            naturalWidth,
            naturalHeight,
            availableAudio,
            availableSubtitles,
            availableVideos,
            isLiveStream
        )
    }

    override fun onLoadStart(url: String, entryId: String, adsEnabled: Boolean) {
        super<QuickBrickPlayer>.onLoadStart(url, entryId, adsEnabled)
    }

    override fun onPause(currentPosition: Long, reason: String) {
        super<QuickBrickPlayer>.onPause(currentPosition, reason)
    }

    override fun onPlaybackRateChange(playbackRate: Float) {
        super<QuickBrickPlayer>.onPlaybackRateChange(playbackRate)
    }

    override fun onPlaybackStalled(currentPosition: Long) {
        super<QuickBrickPlayer>.onPlaybackStalled(currentPosition)
    }

    override fun onProgressChange(
        position: Long,
        bufferedPosition: Long,
        seekableDuration: Long,
        duration: Long,
        isLiveStream: Boolean
    ) {
        super<QuickBrickPlayer>.onProgressChange(
            position,
            bufferedPosition,
            seekableDuration,
            duration,
            isLiveStream
        )
    }

    override fun onReadyForDisplay() {
        super<QuickBrickPlayer>.onReadyForDisplay()
    }

    override fun onResume(currentPosition: Long, reason: String) {
        super<QuickBrickPlayer>.onResume(currentPosition, reason)
    }

    override fun onSeekStarted(
        currentPosition: Long,
        bufferedPosition: Long,
        seekableDuration: Long,
        naturalDuration: Long,
        isLiveStream: Boolean
    ) {
        super<QuickBrickPlayer>.onSeekStarted(
            currentPosition,
            bufferedPosition,
            seekableDuration,
            naturalDuration,
            isLiveStream
        )
    }

    override fun sendAdEvent(
        event: VideoPlayerEvent,
        ad: Map<String, Any?>,
        adPluginId: Long
    ) {
        super<QuickBrickPlayer>.sendAdEvent(event, ad, adPluginId)
    }

    override fun sendSeekProcessed(
        currentPosition: Long,
        naturalDuration: Long,
        seekableDuration: Long,
        isLiveStream: Boolean
    ) {
        super<QuickBrickPlayer>.sendSeekProcessed(
            currentPosition,
            naturalDuration,
            seekableDuration,
            isLiveStream
        )
    }

    /**
     * An inner class, so each call reads the outer view's current player rather than one captured
     * when the adapter was made. Calls made after teardown fall back to defaults or do nothing.
     */
    inner class SenderPluginAdapter(
        override var senderView: View,
        override var senderAdsUrl: String,
        override var pluginPlayerContainer: Any?,
        override var playerObject: Any
    ) : PlayerSenderPlugin {

        /**
         * Setting the entry opens it on the player, so a plugin can switch the item being played.
         */
        override var entry: Map<String, Any?>
            get() = player?.entry ?: emptyMap()
            set(value) {
                player?.open(value)
            }

        override var senderMediaSource: Any
            get() = player?.mediaSource ?: throw IllegalStateException("No media source")
            set(value) {
                throw UnsupportedOperationException()
            }

        override fun playbackDuration(): Long {
            // Returns 0 when there is no player, as playbackPosition does.
            return player?.duration ?: 0
        }

        override fun playbackPosition(): Long {
            return player?.currentPosition ?: 0
        }

        override fun pluggablePlayerPause() {
            player?.pause()
        }

        override fun pluggablePlayerResume() {
            player?.play()
        }
    }

    companion object {
        /**
         * Both checks are exact, case-sensitive comparisons of the build model and manufacturer
         * strings.
         */
        fun isAmazonFireTv(): Boolean =
            Build.MODEL == "AFTT" && Build.MANUFACTURER == "Amazon"
    }
}
