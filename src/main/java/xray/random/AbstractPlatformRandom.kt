package xray.random

import kotlin.random.Random

/**
 * The standard library's platform random base (internal there, so not reachable): a Kotlin
 * [Random] that draws from the java.util.Random given by [impl].
 */
abstract class AbstractPlatformRandom : Random() {
    abstract val impl: java.util.Random

    /**
     * Keeps the top bitCount bits of one int. The mask is all ones for 1..32 and zero for 0, so
     * bitCount 8 yields bits 24..31 as 0..255.
     */
    override fun nextBits(bitCount: Int): Int = (impl.nextInt() ushr (32 - bitCount)) and (-bitCount shr 31)
    override fun nextInt(): Int = impl.nextInt()
    override fun nextInt(until: Int): Int = impl.nextInt(until)
    override fun nextLong(): Long = impl.nextLong()
    override fun nextBoolean(): Boolean = impl.nextBoolean()
    override fun nextDouble(): Double = impl.nextDouble()
    override fun nextFloat(): Float = impl.nextFloat()
    /**
     * Fills and returns the same array.
     */
    override fun nextBytes(array: ByteArray): ByteArray = array.also { impl.nextBytes(it) }
}
