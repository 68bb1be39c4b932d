package com.calletro.util.server

import com.calletro.util.AppData

/**
 * A missing property gives "" instead of null.
 */
object ServerUtil {
    /**
     * The API base URL, e.g. `https://host`, from the settings property `apiHostBaseUrl`.
     */
    @JvmStatic
    fun getHostBaseUrl(): String = AppData.getProperty("apiHostBaseUrl") ?: ""
}
