/*
 * Holds a running value and its highest reading, and toString prints both followed by an ms
 * suffix.
 */
package app.diagnostics

class PeakTimer(
    var current: Long,
) {

    var peak: Long = current
        private set

    fun update(value: Long) {
        current = value
        if (value > peak) peak = value
    }

    fun reset() {
        update(0)
        peak = 0
    }

    override fun toString(): String {
        return "$current ($peak) ms "
    }
}
