package player.exo

import com.calletro.util.APLogger

import m6.d_2

/**
 * [d_2] that maps the Dash role scheme value "descriptive" to "description".
 */
class DashRoleSchemeFallback : d_2() {

    override fun Q(value: String?): Int {
        return when (value) {
            // Have to convert "descriptive" here
            "descriptive" -> {
                APLogger.error("PlayerExo", "Invalid value for Dash role scheme: $value, assuming \"description\"")
                super.Q("description")
            }
            else -> super.Q(value)
        }
    }
}
