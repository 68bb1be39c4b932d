/*
 * Turns player callbacks into React Native events. Each default method packs its arguments into a
 * WritableMap and passes it to sendEvent, which sends it under the VideoPlayerEvent constant's
 * name to the JS component whose tag is playerView's id. Implementations supply the view and the
 * picture-in-picture, inline and playable-item handling, and override the callbacks they need.
 * Every Long is sent as a double, and events with no data send null params.
 */
package com.calletro.quickbrickplayerplugin.react

import android.view.View
import androidx.lifecycle.Lifecycle
import com.calletro.quickbrickplayerplugin.api.IPlayer
import com.calletro.quickbrickplayerplugin.api.VideoPlayerEvent
import com.calletro.reactnative.utils.obj2rn.ReactNativeSerializer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.google.android.exoplayer2.DeviceInfo
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.text.CueGroup
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters
import com.google.android.exoplayer2.video.VideoSize

/**
 * A player shown as a React Native view: its events go to the JS component of playerView (each
 * default below sends one), and the player callbacks it does not use have empty bodies.
 */
interface QuickBrickPlayer : IPlayer.CombinedEventListener {
    /**
     * Its id is the React tag that events target, and its context must be a ReactContext, or
     * sendEvent fails with a ClassCastException.
     */
    val playerView: View

    fun enterPiPIfNecessary()

    fun setPiPAllowed(allowed: Boolean)

    fun setInline(inline: Boolean)

    fun setPlayableItem(entry: ReadableMap)

    fun onPipLifecycleStateChange(currentLifecycleState: Lifecycle.State)

    /**
     * RCTEventEmitter sends the event by view tag and event name; the name is the enum constant's
     * name, so renaming a constant renames the JS event.
     */
    fun sendEvent(event: VideoPlayerEvent, params: WritableMap?) {
        (playerView.context as ReactContext).getJSModule(RCTEventEmitter::class.java)
            .receiveEvent(playerView.id, event.name, params)
    }

    /**
     * The three arguments go out as they are, under keys with their own names.
     */
    fun onLoadStart(url: String, entryId: String, adsEnabled: Boolean) =
        sendEvent(VideoPlayerEvent.onLoadStart, Arguments.createMap().apply {
            putString("url", url)
            putString("entryId", entryId)
            putBoolean("adsEnabled", adsEnabled)
        })

    /**
     * Every Long here becomes a double because WritableMap has no long type; a duration of 90000
     * arrives in JS as 90000, and doubles hold every integer up to 2^53 exactly.
     */
    fun onLoad(
        duration: Long, currentPosition: Long, seekablePosition: Long, naturalWidth: Int, naturalHeight: Int,
        availableAudio: WritableArray, availableSubtitles: WritableArray, availableVideos: WritableArray,
        isLiveStream: Boolean
    ) = sendEvent(VideoPlayerEvent.onLoad, Arguments.createMap().apply {
        putDouble("duration", duration.toDouble())
        putDouble("currentPosition", currentPosition.toDouble())
        putDouble("seekablePosition", seekablePosition.toDouble())
        putInt("naturalWidth", naturalWidth)
        putInt("naturalHeight", naturalHeight)
        putArray("availableAudio", availableAudio)
        putArray("availableSubtitles", availableSubtitles)
        putArray("availableVideos", availableVideos)
        putBoolean("isLiveStream", isLiveStream)
    })

    /**
     * JS receives the onProgress event; the payload comes from positions, so it has the same five
     * keys as onSeekStarted.
     */
    fun onProgressChange(position: Long, bufferedPosition: Long, seekableDuration: Long, duration: Long, isLiveStream: Boolean) =
        sendEvent(VideoPlayerEvent.onProgress, positions(position, bufferedPosition, seekableDuration, duration, isLiveStream))

    /**
     * This implements a listener method of IPlayer.CombinedEventListener; naturalDuration goes out
     * under the key duration.
     */
    override fun onSeekStarted(
        currentPosition: Long, bufferedPosition: Long, seekableDuration: Long, naturalDuration: Long, isLiveStream: Boolean
    ) = sendEvent(
        VideoPlayerEvent.onSeekStarted,
        positions(currentPosition, bufferedPosition, seekableDuration, naturalDuration, isLiveStream)
    )

    /**
     * Unlike positions, this payload has no bufferedPosition, and its keys are built inline, with
     * naturalDuration sent as duration.
     */
    override fun sendSeekProcessed(currentPosition: Long, naturalDuration: Long, seekableDuration: Long, isLiveStream: Boolean) =
        sendEvent(VideoPlayerEvent.onSeekProcessed, Arguments.createMap().apply {
            putDouble("currentPosition", currentPosition.toDouble())
            putDouble("duration", naturalDuration.toDouble())
            putDouble("seekableDuration", seekableDuration.toDouble())
            putBoolean("isLiveStream", isLiveStream)
        })

    fun onBuffer(position: Long, isBuffering: Boolean) =
        sendEvent(VideoPlayerEvent.onBuffer, Arguments.createMap().apply {
            putDouble("position", position.toDouble())
            putBoolean("isBuffering", isBuffering)
        })

    /**
     * Sends no payload, as do the other events built with null.
     */
    fun onEnd() = sendEvent(VideoPlayerEvent.onEnd, null)

    /**
     * The throwable is sent only as its toString text, the class name plus message, so no stack
     * trace reaches JS.
     */
    fun onError(message: String, error: Throwable) =
        sendEvent(VideoPlayerEvent.onError, Arguments.createMap().apply {
            putString("message", message)
            putString("error", error.toString())
        })

    /**
     * onPause and onResume both send currentPosition and reason through reasonMap; reason is
     * passed on unchecked, exactly as the caller gives it.
     */
    fun onPause(currentPosition: Long, reason: String) = sendEvent(VideoPlayerEvent.onPause, reasonMap(currentPosition, reason))

    fun onResume(currentPosition: Long, reason: String) = sendEvent(VideoPlayerEvent.onResume, reasonMap(currentPosition, reason))

    /**
     * The Float rate widens to a double, so 1.5f arrives as 1.5 but 1.1f arrives as
     * 1.100000023841858.
     */
    fun onPlaybackRateChange(playbackRate: Float) =
        sendEvent(VideoPlayerEvent.onPlaybackRateChange, Arguments.createMap().apply {
            putDouble("playbackRate", playbackRate.toDouble())
        })

    /**
     * Only the position is sent; nothing in this event marks when the stall ends.
     */
    fun onPlaybackStalled(currentPosition: Long) =
        sendEvent(VideoPlayerEvent.onPlaybackStalled, Arguments.createMap().apply {
            putDouble("currentPosition", currentPosition.toDouble())
        })

    fun onReadyForDisplay() = sendEvent(VideoPlayerEvent.onReadyForDisplay, null)

    /**
     * Each selected index is sent as given, next to its array; this overload is separate from the
     * empty Tracks callback below.
     */
    fun onTracksChanged(
        availableAudio: WritableArray, availableText: WritableArray, availableVideos: WritableArray,
        selectedAudioIndex: Int, selectedTextIndex: Int, selectedVideoIndex: Int, isPlayingAd: Boolean
    ) = sendEvent(VideoPlayerEvent.onTracksChanged, Arguments.createMap().apply {
        putArray("availableAudio", availableAudio)
        putArray("availableText", availableText)
        putArray("availableVideos", availableVideos)
        putInt("selectedAudioIndex", selectedAudioIndex)
        putInt("selectedTextIndex", selectedTextIndex)
        putInt("selectedVideoIndex", selectedVideoIndex)
        putBoolean("isPlayingAd", isPlayingAd)
    })

    /**
     * An ad event with the ad's fields and the id of the ad plugin that sent it.
     */
    override fun sendAdEvent(event: VideoPlayerEvent, ad: Map<String, Any?>, adPluginId: Long) =
        sendEvent(event, Arguments.createMap().apply {
            // toRN turns the map into a WritableMap through Gson; the safe cast leaves ad null if
            // the result is not a ReadableMap.
            putMap("ad", ReactNativeSerializer.toRN(ad) as? ReadableMap)
            // The Long id is sent as a double, which is exact up to 2^53.
            putDouble("adPluginId", adPluginId.toDouble())
        })

    /**
     * Sends onAudioBecomingNoisy even though the method name differs from the event name.
     */
    fun audioBecomingNoisy() = sendEvent(VideoPlayerEvent.onAudioBecomingNoisy, null)

    /**
     * These four fullscreen events carry no payload, only the event name.
     */
    fun onFullscreenPlayerWillPresent() = sendEvent(VideoPlayerEvent.onFullscreenPlayerWillPresent, null)

    fun onFullscreenPlayerDidPresent() = sendEvent(VideoPlayerEvent.onFullscreenPlayerDidPresent, null)

    fun onFullscreenPlayerWillDismiss() = sendEvent(VideoPlayerEvent.onFullscreenPlayerWillDismiss, null)

    fun onFullscreenPlayerDidDismiss() = sendEvent(VideoPlayerEvent.onFullscreenPlayerDidDismiss, null)

    /**
     * onProgressChange and onSeekStarted share this builder so that both events carry the same
     * keys; position is sent as currentPosition.
     */
    private fun positions(position: Long, bufferedPosition: Long, seekableDuration: Long, duration: Long, isLiveStream: Boolean) =
        Arguments.createMap().apply {
            putDouble("currentPosition", position.toDouble())
            putDouble("bufferedPosition", bufferedPosition.toDouble())
            putDouble("seekableDuration", seekableDuration.toDouble())
            putDouble("duration", duration.toDouble())
            putBoolean("isLiveStream", isLiveStream)
        }

    private fun reasonMap(currentPosition: Long, reason: String) = Arguments.createMap().apply {
        putDouble("currentPosition", currentPosition.toDouble())
        putString("reason", reason)
    }

    // Player callbacks that the view does not use.
    override fun onAudioAttributesChanged(audioAttributes: AudioAttributes) {}
    override fun onAudioSessionIdChanged(audioSessionId: Int) {}
    override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {}
    override fun onCues(cueGroup: CueGroup) {}
    override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) {}
    override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) {}
    override fun onEvents(player: Player, events: Player.Events) {}
    override fun onIsLoadingChanged(isLoading: Boolean) {}
    override fun onIsPlayingChanged(isPlaying: Boolean) {}
    override fun onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs: Long) {}
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}
    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {}
    override fun onMetadata(metadata: Metadata) {}
    override fun onPlaybackStateChanged(playbackState: Int) {}
    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {}
    override fun onPlayerErrorChanged(error: PlaybackException?) {}
    /**
     * The annotation matches the deprecation of this callback in ExoPlayer's Player.Listener, so
     * overriding it raises no warning.
     */
    @Deprecated("Deprecated in Java")
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}
    override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) {}
    override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {}
    override fun onRenderedFirstFrame() {}
    override fun onRepeatModeChanged(repeatMode: Int) {}
    override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) {}
    override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long) {}
    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
    override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) {}
    override fun onSurfaceSizeChanged(width: Int, height: Int) {}
    override fun onTimelineChanged(timeline: Timeline, reason: Int) {}
    override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {}
    /**
     * This ExoPlayer Tracks overload is empty; the JS onTracksChanged event comes from the
     * overload that takes WritableArrays.
     */
    override fun onTracksChanged(tracks: Tracks) {}
    override fun onVideoSizeChanged(videoSize: VideoSize) {}
    override fun onVolumeChanged(volume: Float) {}
}
