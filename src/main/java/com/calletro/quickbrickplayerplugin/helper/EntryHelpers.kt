package com.calletro.quickbrickplayerplugin.helper

import android.support.v4.media.MediaMetadataCompat

/**
 * Reads the player's fields out of an entry map. Besides `id`, `title`, `summary`, `image` (the
 * cover image URL) and `content` (`src`, `type`), an entry may carry player options in its
 * `extensions` map: `drm` (`widevine` or `playready`: `license_url`, `extensions`), `ads_url`,
 * `request_headers` (name to value) and `text_tracks` (a list of `src`, `type`, `language`,
 * `label`).
 */
object EntryHelpers {

    private fun extensions(entry: Map<String, *>): Map<*, *>? = entry["extensions"] as? Map<*, *>

    fun getMediaMetadata(entry: Map<String, Any?>?): MediaMetadataCompat {
        val builder = MediaMetadataCompat.Builder()
        if (entry != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, entry["id"]?.toString())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, entry["title"] as? String)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, entry["summary"] as? String)
                .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, extractCoverImage(entry))
        }
        return builder.build()
    }

    fun getTextTracks(entry: Map<String, Any?>): List<Map<String, Any?>>? =
        (extensions(entry)?.get("text_tracks") as? List<*>)?.mapNotNull {
            @Suppress("UNCHECKED_CAST")
            (it as? Map<String, Any?>)
        }

    fun getAdsUrl(entry: Map<String, Any?>): String? = extensions(entry)?.get("ads_url") as? String

    fun getRequestHeaders(entry: Map<String, Any?>): Map<String, String>? =
        (extensions(entry)?.get("request_headers") as? Map<*, *>)
            ?.entries?.associate { it.key.toString() to it.value.toString() }

    fun getDrmConfig(entry: Map<String, Any?>): HashMap<String, *>? =
        (extensions(entry)?.get("drm") as? Map<*, *>)
            ?.entries?.associateTo(HashMap<String, Any?>()) { it.key.toString() to it.value }

    fun extractCoverImage(entry: Map<String, *>): String? = entry["image"] as? String
}
