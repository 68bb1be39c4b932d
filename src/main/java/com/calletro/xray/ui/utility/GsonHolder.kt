package com.calletro.xray.ui.utility

import com.google.gson.Gson

/**
 * The Gson instance that X-ray serializes events and messages with.
 */
object GsonHolder {
    /**
     * Gson instances are thread-safe, so this one serves every thread.
     */
    val gson: Gson = Gson()
}
