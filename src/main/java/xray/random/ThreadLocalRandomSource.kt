/*
 * Returns the calling thread's ThreadLocalRandom as the random source, fetched again on every
 * access.
 */
package xray.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : AbstractPlatformRandom() {
    override val impl: Random
        get() = ThreadLocalRandom.current()

}
