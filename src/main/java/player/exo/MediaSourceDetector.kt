package player.exo

import android.net.Uri

import java.io.File

import com.google.android.exoplayer2.util.MimeTypes

/**
 * Detects media source types from URIs or MIME types.
 */
object MediaSourceDetector {

    // DASH mime-types.
    private val dashMimeTypes: Set<String> =
        setOf("application/dash+xml")

    // HLS mime-types.
    private val hlsMimeTypes: Set<String> = setOf(
        "video/hls",
        "video/x-mpegURL",
        "audio/x-mpegURL",
        "application/x-mpegURL"
    )

    /**
     * MIME type set of progressive formats
     */
    private val progressiveMimeTypes: Set<String> = setOf(
        "video/mp4",
        "audio/mp4",
        "audio/ac4"
    )

    /**
     * Detects if a URI is a DASH manifest.
     * Checks the URI for ".mpd" and the MIME type.
     */
    fun isDashUri(uri: String, mimeType: String?): Boolean {
        // The check is a substring match anywhere in the URI, so a query parameter containing
        // ".mpd" also counts as DASH.
        return uri.contains(".mpd", ignoreCase = true) ||
                (mimeType != null && dashMimeTypes.contains(mimeType))
    }

    /**
     * Detects if a URI is an HLS manifest.
     * Checks the URI for ".m3u8" and the MIME type.
     */
    fun isHlsUri(uri: String, mimeType: String?): Boolean {
        // As with DASH, ".m3u8" anywhere in the URI is enough, regardless of the MIME type given.
        return uri.contains(".m3u8", ignoreCase = true) ||
                (mimeType != null && hlsMimeTypes.contains(mimeType))
    }

    private fun hasFileExtension(source: Uri): Boolean {
        // Only the last path segment is used as the file path, so a URI with no path segments is
        // never treated as a local file.
        val lastSegment = source.lastPathSegment ?: return false
        return File(lastSegment).extension.length > 0
    }

    /**
     * Detects if a source is a progressive download source,
     * by its MIME type or by its last path segment.
     */
    fun isProgressiveMedia(source: Uri, mimeType: String?): Boolean {
        // The MIME type is checked first; the file check only runs when the MIME type is null or
        // not recognised.
        return (mimeType != null && (progressiveMimeTypes.contains(mimeType) || MimeTypes.isMatroska(mimeType))) ||
                hasFileExtension(source)
    }
}
