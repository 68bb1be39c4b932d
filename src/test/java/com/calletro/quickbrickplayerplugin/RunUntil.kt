package com.calletro.quickbrickplayerplugin

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper on a fake clock (10 ms a step) while the playback and loader threads work. */
fun runUntil(condition: () -> Boolean) {
    // A 20 s wall-clock limit. Each step moves the fake clock 10 ms, and the 2 ms sleep gives the
    // other threads time to run.
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
    }
}
