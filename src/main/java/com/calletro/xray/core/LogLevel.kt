package com.calletro.xray.core

import android.util.Log

/**
 * Event levels, valued as android.util.Log priorities: a higher level is more severe.
 */
enum class LogLevel(val level: Int) {
    /**
     * The levels go straight to Log.println, so they must stay valid Log priorities.
     */
    verbose(Log.VERBOSE),
    debug(Log.DEBUG),
    info(Log.INFO),
    warning(Log.WARN),
    error(Log.ERROR)
}
