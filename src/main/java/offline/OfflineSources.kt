package offline

import android.net.Uri
import com.google.android.exoplayer2.source.MediaSource

/**
 * Downloaded copies that play instead of the network source. The app has no downloader, so no
 * entry has a downloaded copy.
 */
object OfflineSources {
    /**
     * Both lookups always return null, so the network source is the one that plays.
     */
    fun byId(id: String): MediaSource? = null

    fun byUri(uri: Uri): MediaSource? = null
}
