/*
 * Converts player state into values for the React Native side: the configured user agent, the
 * current track lists as maps in three writable arrays, and ExoPlayer play-when-ready reason codes
 * as the plugin API's reason strings.
 */
package utils

import com.calletro.quickbrickplayerplugin.api.VideoPlayerEvent.PlayWhenReadyChangeReason
import com.calletro.util.AppData
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.google.android.exoplayer2.Player
import model.TrackItem
import tracks.TracksState

object PlayerUtils {

    /**
     * The app's user agent for the player's requests (setting `player_user_agent`), or null for
     * the player's own.
     */
    fun getUserAgent(): String? = AppData.getProperty("player_user_agent")?.ifEmpty { null }

    /**
     * One map (id, name, language, mimeType) per track, into the array of its type.
     */
    fun fillAvailableTracks(
        tracksState: TracksState,
        audio: WritableArray,
        subtitles: WritableArray,
        videos: WritableArray
    ) {
        // Maps are pushed in list order, so a selected index from TracksState points at the same
        // position in the matching array.
        fun fill(tracks: List<TrackItem>, array: WritableArray) = tracks.forEach {
            array.pushMap(Arguments.createMap().apply {
                putString("id", it.id)
                putString("name", it.name)
                putString("language", it.language)
                putString("mimeType", it.mimeType)
            })
        }
        // Audio fills audio, text tracks fill subtitles and video fills videos; each array is
        // appended to, not cleared first.
        fill(tracksState.audioTracks, audio)
        fill(tracksState.textTracks, subtitles)
        fill(tracksState.videoTracks, videos)
    }

    /**
     * Any code without its own branch gives Unknown, and .value applies to the whole when, turning
     * the chosen reason into its string.
     */
    fun getPlayWhenReadyChangeReason(reason: Int): String = when (reason) {
        Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> PlayWhenReadyChangeReason.UserRequest
        Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS -> PlayWhenReadyChangeReason.AudioFocusLoss
        Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY -> PlayWhenReadyChangeReason.AudioBecomingNoisy
        Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE -> PlayWhenReadyChangeReason.Remote
        Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM -> PlayWhenReadyChangeReason.EndOfMediaItem
        Player.PLAY_WHEN_READY_CHANGE_REASON_SUPPRESSED_TOO_LONG -> PlayWhenReadyChangeReason.SuppressedTooLong
        else -> PlayWhenReadyChangeReason.Unknown
    }.value
}
