/*
 * Serializes an Event to JSON through the shared Gson; both extensions give identical output.
 */
package export

import com.calletro.xray.core.Event
import com.calletro.xray.ui.utility.GsonHolder

fun Event.format(): CharSequence {
    return GsonHolder.gson.toJson(this)
}

fun Event.formatJSON(): CharSequence {
    return GsonHolder.gson.toJson(this)
}
