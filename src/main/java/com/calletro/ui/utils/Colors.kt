/*
 * Converts color strings into Android ARGB ints. Strings starting with "#", and any that do not
 * start with "rgb", go to Color.parseColor. Strings starting with "rgb" are reduced to
 * comma-separated numbers and packed with Color.argb. A string that cannot be parsed is logged and
 * yields null.
 */
package com.calletro.ui.utils

import android.graphics.Color
import com.calletro.util.APLogger

object Colors {

    private const val TAG = "Colors"

    fun parseColor(colorString: String): Int? {
        return try {
            when {
                colorString.startsWith("#") -> Color.parseColor(colorString)
                isRGBString(colorString) -> parseRgba(colorString)
                else -> Color.parseColor(colorString)
            }
        } catch (e: IllegalArgumentException) {
            // NumberFormatException from parseRgba is a subclass of IllegalArgumentException, so
            // bad rgb numbers also land here.
            APLogger.error(TAG, "Failed to parse color string $colorString", e)
            null
        }
    }

    // strips whitespace and the rgb(a)( ) wrapper, leaving the comma separated values
    private val dropRGBA = "[\\srgba()]".toRegex()

    fun isRGBString(color: String) = color.startsWith("rgb")

    /**
     * Example: "rgba(255, 0, 0, 0.5)" strips to "255,0,0,0.5", giving alpha 127 and red 255.
     * Missing parts default to 0, and a missing alpha defaults to 255.
     */
    fun parseRgba(color: String): Int {
        val rgba = color.replace(dropRGBA, "")
        val values = rgba.split(",")

        val alpha = values.getOrNull(3)?.let { parseAlpha(it) } ?: 255
        val r = values.getOrNull(0)?.toInt() ?: 0
        val g = values.getOrNull(1)?.toInt() ?: 0
        val b = values.getOrNull(2)?.toInt() ?: 0

        return Color.argb(alpha, r, g, b)
    }

    /**
     * Alpha is a 0..1 fraction scaled to 0..255 and truncated, so 0.5 gives 127.
     */
    fun parseAlpha(alpha: String) =
        (alpha.toDouble() * 255).toInt()
}
