package ka

import kotlin.random.Random

/**
 * The standard library's platform random base (internal there, so not reachable): a Kotlin
 * [Random] that draws from the java.util.Random given by [d].
 */
abstract class a_2 : Random() {
    abstract fun d(): java.util.Random

    override fun nextBits(bitCount: Int): Int = (d().nextInt() ushr (32 - bitCount)) and (-bitCount shr 31)
    override fun nextInt(): Int = d().nextInt()
    override fun nextInt(until: Int): Int = d().nextInt(until)
    override fun nextLong(): Long = d().nextLong()
    override fun nextBoolean(): Boolean = d().nextBoolean()
    override fun nextDouble(): Double = d().nextDouble()
    override fun nextFloat(): Float = d().nextFloat()
    override fun nextBytes(array: ByteArray): ByteArray = array.also { d().nextBytes(it) }
}
