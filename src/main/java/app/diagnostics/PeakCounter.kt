/*
 * Holds a running value together with the highest value it has reached since construction or the
 * last reset.
 */
package app.diagnostics

class PeakCounter(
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
        return "$current ($peak)"
    }
}
