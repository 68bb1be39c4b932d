/*
 * Defines the player contract the plugin codes against, built on ExoPlayer types: read-only
 * playback state such as positions, durations and live or ad flags, commands for opening,
 * transport, seeking and track or language selection, and a view lifecycle where attach binds a
 * PlayerView together with a CombinedEventListener and detach unbinds it. The listener extends
 * Player.Listener and adds plugin-level callbacks for progress, mapped state, track state, ads and
 * seeks. PiPHandler in this document uses only isPlaying, isCurrentWindowLive, seekStep, play,
 * pause, ff and rw.
 */
package com.calletro.quickbrickplayerplugin.api

import android.support.v4.media.session.MediaSessionCompat
import com.google.android.exoplayer2.DeviceInfo
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.text.CueGroup
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.video.VideoSize
import tracks.TracksState

/**
 * Only playWhenReady and seekStep are writable properties; every other change of player state goes
 * through the methods.
 */
interface IPlayer {

    var playWhenReady: Boolean

    val mediaSession: MediaSessionCompat?

    val isSeeking: Boolean

    val isPlaying: Boolean

    /**
     * When this is true PiPHandler leaves out its rewind and forward buttons, so only play or
     * pause is offered.
     */
    val isCurrentWindowLive: Boolean

    val isPlayingAd: Boolean

    /**
     * PiPHandler hands this value unchanged to ff and rw when a picture-in-picture seek button
     * fires, so it sets the step of those buttons.
     */
    var seekStep: Long

    val contentDuration: Long

    val contentPosition: Long

    val currentPosition: Long

    val duration: Long

    val contentSeekableDuration: Long

    val seekableDuration: Long

    val bufferedPosition: Long

    val adsUrl: String?

    val videoFormat: Format?

    val entry: Map<String, Any?>?

    val tracksState: TracksState?

    val playerImpl: Any?

    val mediaSource: MediaSource?

    fun attach(playerView: PlayerView, listener: CombinedEventListener)

    /**
     * Pairs with attach; the listener given there is what receives the CombinedEventListener
     * callbacks.
     */
    fun detach(playerView: PlayerView)

    fun open(params: Map<String, Any?>)

    fun play()

    fun pause()

    fun stop()

    fun release()

    fun setAutoplay(autoPlay: Boolean)

    fun seekTo(positionMs: Long)

    /**
     * Takes a length of time, not a target position; PiPHandler calls rw and ff with seekStep.
     */
    fun rw(timeMs: Long)

    fun ff(timeMs: Long)

    fun setAudioLanguage(language: String?)

    fun setTextLanguage(language: String?)

    fun enableSubtitles(enabled: Boolean)

    fun enableAutoAudioTrackSelection(enabled: Boolean)

    fun enableLiveSeeking(enabled: Boolean)

    fun enableNowPlaying(enabled: Boolean)

    fun enableLiveCatchUp(enabled: Boolean)

    fun setUserAgent(userAgent: String)

    fun setMuted(mute: Boolean)

    /**
     * Video and text selection accept a null id while audio selection requires one, so callers
     * cannot treat the three alike.
     */
    fun selectVideoTrackById(id: String?)

    fun selectAudioTrackById(id: String)

    fun selectTextTrackById(id: String?)

    fun canPlayInBackground(): Boolean

    fun setVideoRate(playbackRate: Float)

    /**
     * Same four stages as ExoPlayer's Player STATE_ constants, delivered through the PlayerState
     * overload of onPlayerStateChanged instead of a raw Int.
     */
    enum class PlayerState {
        IDLE,
        BUFFERING,
        READY,
        ENDED
    }

    /**
     * Each inherited Player.Listener callback is redeclared here without a body, which makes it
     * abstract, so an implementer has to override all of them and cannot rely on the library's
     * empty defaults.
     */
    interface CombinedEventListener : Player.Listener {

        override fun onAudioAttributesChanged(audioAttributes: AudioAttributes)

        override fun onAudioSessionIdChanged(audioSessionId: Int)

        override fun onAvailableCommandsChanged(availableCommands: Player.Commands)

        /**
         * Both onCues overloads are abstract, so implementers supply the deprecated list form as
         * well as the CueGroup form.
         */
        @Deprecated("Deprecated in Java")
        override fun onCues(cues: List<Cue>)

        override fun onCues(cueGroup: CueGroup)

        override fun onDeviceInfoChanged(deviceInfo: DeviceInfo)

        override fun onDeviceVolumeChanged(volume: Int, muted: Boolean)

        override fun onEvents(player: Player, events: Player.Events)

        override fun onIsLoadingChanged(isLoading: Boolean)

        override fun onIsPlayingChanged(isPlaying: Boolean)

        @Deprecated("Deprecated in Java")
        override fun onLoadingChanged(isLoading: Boolean)

        override fun onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs: Long)

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int)

        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata)

        override fun onMetadata(metadata: Metadata)

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int)

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters)

        override fun onPlaybackStateChanged(playbackState: Int)

        override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int)

        override fun onPlayerError(error: PlaybackException)

        override fun onPlayerErrorChanged(error: PlaybackException?)

        /**
         * Receives the raw Int state; the overload taking PlayerState below is chosen by the type
         * of its second argument, so both coexist.
         */
        @Deprecated("Deprecated in Java")
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int)

        override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata)

        @Deprecated("Deprecated in Java")
        override fun onPositionDiscontinuity(reason: Int)

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        )

        override fun onRenderedFirstFrame()

        override fun onRepeatModeChanged(repeatMode: Int)

        override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long)

        override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long)

        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean)

        override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean)

        override fun onSurfaceSizeChanged(width: Int, height: Int)

        override fun onTimelineChanged(timeline: Timeline, reason: Int)

        override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters)

        /**
         * Takes ExoPlayer's Tracks; the onTracksChanged overload taking TracksState below must be
         * implemented separately.
         */
        override fun onTracksChanged(tracks: Tracks)

        override fun onVideoSizeChanged(videoSize: VideoSize)

        /**
         * Fired when the player volume changes.
         *
         * @param volume The new volume.
         */
        override fun onVolumeChanged(volume: Float)

        /**
         * Fired periodically while the player is playing, with the current playhead position.
         *
         * @param position       The playhead-position.
         * @param bufferedPosition The buffered position.
         * @param duration       The total duration of the video.
         */
        fun onProgressUpdate(position: Long, bufferedPosition: Long, seekableDuration: Long, duration: Long, isLiveStream: Boolean)

        /**
         * Fired when playback state is changed.
         */
        fun onPlayerStateChanged(playWhenReady: Boolean, state: PlayerState)

        /**
         * Fired when tracks are changed.
         */
        fun onTracksChanged(tracksState: TracksState)

        /**
         * The ad's data and the ad plugin's id are passed alongside the event.
         */
        fun sendAdEvent(event: VideoPlayerEvent, ad: Map<String, Any?>, adPluginId: Long)

        /**
         * Argument order differs from sendSeekProcessed below: here seekableDuration comes before
         * naturalDuration, there it follows it, so match positions carefully when calling either.
         */
        fun onSeekStarted(currentPosition: Long, bufferedPosition: Long, seekableDuration: Long, naturalDuration: Long, isLiveStream: Boolean)

        /**
         * Fired when a seek has been processed.
         *
         * @param currentPosition The playhead-position.
         */
        fun sendSeekProcessed(currentPosition: Long, naturalDuration: Long, seekableDuration: Long, isLiveStream: Boolean)
    }
}
