package subtitles

import com.calletro.storage.LocalStorage

/**
 * The user's subtitle choice as the app saved it in local storage (key `subtitles_selection`),
 * or null when none is saved.
 */
object SubtitleSettings {
    /**
     * Returns whatever type was stored, so callers must check the type themselves.
     */
    fun getSelection(): Any? = LocalStorage.get("subtitles_selection")
}
