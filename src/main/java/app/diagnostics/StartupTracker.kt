/*
 * Records timestamped startup milestones, in arrival order, in a list and publishes each one on
 * the event bus as it is recorded. startTime reads the first recorded milestone, so it is only
 * meaningful after restart or a first onMilestone call; with an empty list it logs an error and
 * returns the current time instead. restart clears the list, stores a fresh session id and records
 * app_launched, which becomes the new start time.
 */
package app.diagnostics

import com.calletro.eventbus.EventBus
import com.calletro.eventbus.EventBusType
import com.calletro.session.SessionStorage
import com.calletro.util.APLogger
import com.google.gson.annotations.SerializedName
import eventbus.Event
import java.util.UUID

/**
 * stats for app startup durations
 *
 */
object StartupTracker {

    const val TAG = "StartupTracker"

    // milestones
    const val MILESTONE_APP_LAUNCHED = "app_launched"
    const val MILESTONE_APP_PRESENTED = "app_presented"
    const val MILESTONE_HOME_LOADED = "app_home_loaded"
    const val MILESTONE_HOOK_STARTED = "hook_started"
    const val MILESTONE_HOOK_ENDED = "hook_ended"

    // metadata
    const val KEY_HOOK_TYPE = "hook_type"
    const val HOOK_TYPE_PRE = "pre"
    const val HOOK_TYPE_POST = "post"
    const val KEY_APP_LOADING_DURATION = "loading_duration"
    const val KEY_PLUGIN_ID = "plugin_id"
    const val KEY_HOOK_DURATION = "hook_duration"

    private val milestones = mutableListOf<Milestone>()

    val startTime: Long
        get() = synchronized(milestones) {
            milestones.firstOrNull()?.timestamp ?: run {
                APLogger.error(TAG, "getStartTime called without active session")
                System.currentTimeMillis()
            }
        }

    fun onMilestone(
        id: String,
        data: Map<String, String>? = null,
        timestamp: Long = System.currentTimeMillis()
    ) {
        val milestone = Milestone(id, data, timestamp)
        synchronized(milestones) { milestones += milestone }
        APLogger.getLogger().debug(TAG, "onMilestone: $id", data)
        EventBus.instance.publish(Event(milestone, TAG))
    }

    /**
     * Serialized field names come from SerializedName rather than the Kotlin property names, e.g.
     * milestoneId is written as id.
     */
    @EventBusType(name = "$TAG.Milestone")
    data class Milestone(
        @SerializedName("id")
        val milestoneId: String,
        @SerializedName("data")
        val data: Map<String, String>?,
        @SerializedName("timestamp")
        val timestamp: Long
    )


    /**
     * The lock is held from the clear through the first append, so no milestone from another
     * thread can land before app_launched and change startTime; the nested lock in onMilestone is
     * reentrant.
     */
    fun restart() = synchronized(milestones) {
        milestones.clear()
        regenerateSessionId()
        onMilestone(MILESTONE_APP_LAUNCHED)
    }

    fun regenerateSessionId() {
        SessionStorage.set("session_id", UUID.randomUUID().toString())
    }

}
