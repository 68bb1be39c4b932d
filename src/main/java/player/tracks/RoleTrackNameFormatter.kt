/*
 * Extends the default track naming so that a track whose role flags mark it as describing video,
 * and which sets no bit of KNOWN_ROLES, gets the supplementary role label, either alone or joined
 * to the default name.
 */
package player.tracks

import android.annotation.SuppressLint
import android.content.res.Resources
import android.text.TextUtils
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider
import com.google.android.exoplayer2.ui.R

/**
 * Track name provider that labels video-describing tracks without any other
 * known role as supplementary.
 */
class RoleTrackNameFormatter(var resources: Resources) : DefaultTrackNameProvider(resources) {
    companion object {
        const val KNOWN_ROLES = 0x44e
    }

    @SuppressLint("PrivateResource")
    override fun getTrackName(format: Format): String {
        var trackName = super.getTrackName(format)
        // Both tests must hold, so a track with any KNOWN_ROLES bit set keeps its default name
        // even when it also describes video.
        if (format.roleFlags and KNOWN_ROLES == 0 &&
            format.roleFlags and C.ROLE_FLAG_DESCRIBES_VIDEO != 0
        ) {
            val roleName: String = resources.getString(R.string.exo_track_role_supplementary)
            // An empty default name yields the role label alone; otherwise exo_item_list joins the
            // default name and the role label.
            trackName = if (TextUtils.isEmpty(trackName)) roleName
            else resources.getString(R.string.exo_item_list, trackName, roleName)
        }
        return trackName
    }
}
