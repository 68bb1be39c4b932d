package ads

import android.view.ViewGroup
import com.calletro.quickbrickplayerplugin.helper.EntryHelpers
import com.calletro.util.APLogger
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.source.MediaSource

/**
 * Wraps the content source with ad playback. The ad service is outside the app and not part of
 * this build, so the content source is played as it is, without ads.
 */
object AdsMediaSourceFactory {
    private const val TAG = "AdsMediaSourceFactory"

    /**
     * An entry with an ads URL only logs a warning. The given content source is always returned as
     * it is, so callers can use the result in place of their source.
     */
    fun create(
        source: MediaSource,
        entry: Map<String, Any?>,
        player: ExoPlayer,
        adViewGroup: ViewGroup?,
        listener: AdsEventListener
    ): MediaSource {
        EntryHelpers.getAdsUrl(entry)?.let {
            APLogger.warn(TAG, "No ad service available, playing the content without the ads of $it")
        }
        return source
    }
}
