package player.exo

/**
 * Reference-counted holder: every acquire is paired with a release, and the release that brings
 * the count back to zero closes the resource.
 */
abstract class ResourceHolder {
    private var references = 0

    @Synchronized
    fun acquire() {
        references++
    }

    fun release() {
        // The decrement and the zero test share one lock, so exactly one release sees zero; close
        // runs outside the lock.
        val last = synchronized(this) { --references == 0 }
        if (last) close()
    }

    open fun close() {
    }
}
