/*
 * Flattens an Intent's extras into a map of strings, recursing into nested Bundles.
 */
package com.calletro.ui.utils

import android.content.Intent
import android.os.Bundle

/**
 * Unlike intentDataToMap, null values are kept, and they become the string "null".
 */
private fun bundleToMap(extras: Bundle): Map<String, Any> = extras.keySet().associate { key ->
    val value = extras[key]
    key to when (value) {
        is Bundle -> bundleToMap(value)
        else -> "$value"
    }
}

fun intentDataToMap(intent: Intent): Map<String, Any> {
    val extras = intent.extras ?: return emptyMap()
    // Null values are dropped before conversion.
    return (extras.keySet() ?: emptySet()).mapNotNull { key ->
        val value = extras.get(key)
        key to (value ?: return@mapNotNull null)
    }.associate { (key, value) ->
        key to when (value) {
            is Bundle -> bundleToMap(value)
            else -> "$value"
        }
    }
}
