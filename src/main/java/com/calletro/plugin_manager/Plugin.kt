package com.calletro.plugin_manager

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * One entry of the plugin configuration JSON (an array of these). The plugin manager creates an
 * instance of [className] for an enabled plugin; a plugin without a class has no instance.
 */
class Plugin(
    @SerializedName("identifier") val identifier: String = "",
    @SerializedName("type") val type: Type = Type.GENERAL,
    @SerializedName("class_name") val className: String? = null,
    @SerializedName("enabled") val enabled: Boolean = true,
    @SerializedName("configuration") val configuration: Map<String, JsonElement>? = null,
    @SerializedName("default_localization") val defaultLocalization: Map<String, String> = emptyMap(),
) {
    enum class Type {
        @SerializedName("general") GENERAL,
        @SerializedName("push") PUSH;

        /**
         * JSON names are lowercase, but fromStr ignores case, so "PUSH" and "push" both give PUSH.
         * An unknown name gives null rather than an exception.
         */
        companion object {
            /** The type named by [str] in any case, or null for an unknown name. */
            @JvmStatic
            fun fromStr(str: String): Type? = values().firstOrNull { it.name.equals(str, ignoreCase = true) }
        }
    }
}
