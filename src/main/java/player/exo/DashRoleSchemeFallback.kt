package player.exo

import com.calletro.util.APLogger

import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser

/**
 * [DashManifestParser] that maps the Dash role scheme value "descriptive" to "description".
 */
class DashRoleSchemeFallback : DashManifestParser() {

    override fun parseRoleFlagsFromDashRoleScheme(value: String?): Int {
        return when (value) {
            // Have to convert "descriptive" here
            "descriptive" -> {
                APLogger.error("PlayerExo", "Invalid value for Dash role scheme: $value, assuming \"description\"")
                super.parseRoleFlagsFromDashRoleScheme("description")
            }
            else -> super.parseRoleFlagsFromDashRoleScheme(value)
        }
    }
}
