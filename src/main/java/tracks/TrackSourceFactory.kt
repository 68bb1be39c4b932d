/*
 * Turns one text-track map into an ExoPlayer source that loads a single subtitle file, or logs and
 * returns null when the map lacks a usable src or MIME type.
 */
package tracks

import android.net.Uri
import com.calletro.util.APLogger
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.MimeTypes

/**
 * Builds the source of one sideloaded subtitle file from an entry's text track (`src`, `type`,
 * `language`, `label`). Without `type` the MIME type comes from the file extension.
 */
object TrackSourceFactory {
    private const val TAG = "TrackSourceFactory"

    fun createTrackSource(track: Map<String, Any?>, factory: HttpDataSource.Factory): MediaSource? {
        val src = track["src"] as? String
        // An explicit type wins even when it is not a known subtitle type; otherwise the text
        // after the last dot is lowercased, so "a/B.SRT" gives SubRip and a src with no dot
        // matches nothing.
        val mimeType = track["type"] as? String ?: when (src?.substringAfterLast('.')?.lowercase()) {
            "vtt" -> MimeTypes.TEXT_VTT
            "srt" -> MimeTypes.APPLICATION_SUBRIP
            "ttml", "dfxp" -> MimeTypes.APPLICATION_TTML
            else -> null
        }
        if (src.isNullOrEmpty() || mimeType == null) {
            APLogger.error(TAG, "Invalid text track $track, src and a known type are required")
            return null
        }
        val subtitle = MediaItem.SubtitleConfiguration.Builder(Uri.parse(src))
            .setMimeType(mimeType)
            .setLanguage(track["language"] as? String)
            .setLabel(track["label"] as? String)
            .build()
        // The file is fetched through the given HTTP factory, and C.TIME_UNSET leaves its duration
        // unknown.
        return SingleSampleMediaSource.Factory(factory).createMediaSource(subtitle, C.TIME_UNSET)
    }
}
