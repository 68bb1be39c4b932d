package xray.random

import ka.a_2
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : a_2() {
    /**
     * Returns the calling thread's generator, so each thread gets its own instance without shared
     * locking.
     */
    override fun d(): Random {
        return ThreadLocalRandom.current()
    }

}
