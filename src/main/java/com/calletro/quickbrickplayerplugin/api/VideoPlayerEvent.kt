package com.calletro.quickbrickplayerplugin.api

/**
 * Events the player sends to React Native; each constant's name is the JS event name.
 */
enum class VideoPlayerEvent {
    /**
     * sendEvent sends the constant's name, so renaming a constant renames the JS event.
     */
    onLoadStart,
    onLoad,
    onProgress,
    onBuffer,
    onEnd,
    onError,
    onPause,
    onResume,
    onPlaybackRateChange,
    onPlaybackStalled,
    onReadyForDisplay,
    onSeekStarted,
    onSeekProcessed,
    onTracksChanged,
    onAudioBecomingNoisy,
    onFullscreenPlayerWillPresent,
    onFullscreenPlayerDidPresent,
    onFullscreenPlayerWillDismiss,
    onFullscreenPlayerDidDismiss,
    onPiPEnter,
    onPiPExit,
    onPiPCloseByUser;

    /**
     * Why playback started or stopped, as sent with onResume and onPause.
     */
    enum class PlayWhenReadyChangeReason(val value: String) {
        /**
         * Each value is the reason string JS receives, so changing one changes what JS matches.
         */
        VideoReady("videoReady"),
        Idle("idle"),
        UserRequest("userRequest"),
        AudioFocusLoss("audioFocusLoss"),
        AudioBecomingNoisy("audioBecomingNoisy"),
        Remote("remote"),
        EndOfMediaItem("endOfMediaItem"),
        SuppressedTooLong("suppressedTooLong"),
        Unknown("unknown")
    }
}
