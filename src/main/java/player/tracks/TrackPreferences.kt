package player.tracks

import android.content.res.Resources
import androidx.core.os.ConfigurationCompat
import com.calletro.util.AppData
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo

/**
 * Language preferences that seed the track selector: the app's language, then the device
 * languages. The app keeps no audio language choice or first-audio-track setting of its own, so
 * the selector starts from these defaults and the player's language calls change them.
 */
internal object TrackPreferences {

    /**
     * Indices of the renderers that handle trackType, in renderer order; the list is empty when
     * none does.
     */
    fun getRendererIndices(info: MappedTrackInfo, trackType: Int): List<Int> =
        (0 until info.rendererCount).filter { info.getRendererType(it) == trackType }

    /**
     * Null when the app locale has no language, so that entry is dropped from the list below.
     */
    fun getPreferredLocale(): String? = AppData.getLocale().language.ifEmpty { null }

    /**
     * With useDefaultLanguage (automatic audio selection) the app and device languages, in that
     * order; otherwise none, and the stream's default audio track plays.
     */
    fun getPreferredAudioLanguages(useDefaultLanguage: Boolean): List<String> {
        if (!useDefaultLanguage) return emptyList()
        val locales = ConfigurationCompat.getLocales(Resources.getSystem().configuration)
        // Device locales in the system's order of preference.
        val deviceLanguages = (0 until locales.size()).map { locales[it]!!.language }
        // The app language comes first, empty codes are removed and a repeat keeps its first
        // place: app "en" with device ["fr", "en"] gives ["en", "fr"].
        return (listOfNotNull(getPreferredLocale()) + deviceLanguages).filter { it.isNotEmpty() }.distinct()
    }

    /**
     * Fixed defaults, because no choice is stored for either of these.
     */
    fun getSelectedAudioLanguage(): String? = null

    fun shouldSelectFirstAudioTrack(): Boolean = false
}
